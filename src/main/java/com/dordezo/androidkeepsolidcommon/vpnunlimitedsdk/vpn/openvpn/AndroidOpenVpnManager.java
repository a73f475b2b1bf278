/*
 * Runs an OpenVPN connection as two worker threads, one for the management interface and one for
 * the OpenVPN process, through a single shared instance whose init must receive a Context before
 * use. start opens the management interface and starts both threads. It then blocks on a semaphore
 * until a start listener sees a connected state, a fatal start error or a thread finishing, and
 * afterwards hands the management thread over to regular listeners. Every status passes through
 * updateStatus, which stores it and notifies the one registered listener. stop tears the threads
 * down, waiting for the management thread to finish, and resets the status.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class AndroidOpenVpnManager implements OpenVpnManager {

    /**
     * Listens to both threads during start only. The semaphore is built with one permit and start
     * takes it at once, so start's second acquire blocks until release adds a permit. The released
     * flag makes release add at most one permit, even when several terminal events arrive.
     */
    class OpenVpnStartListener implements OpenVpnStatusChangedListener, OpenVpnThreadListener{
        private Semaphore semaphore;
        private boolean started;
        private KSResponse response;
        private boolean released;

        public OpenVpnStartListener(){
            semaphore = new Semaphore(1);
            started = false;
            response = null;
            released = false;
        }


        @Override
        public void onStatusChanged(OpenVpnStatus status) {
            Log.v(LOG_TAG, "OpenVpnStartListener onStatusChanged " + status.getStatusCode());
            updateStatus(status);

            // Only these four codes end the wait. Other codes, such as intermediate connecting
            // states, just pass through updateStatus. Error codes leave started false and record
            // the response that start will throw.
            switch (status.getStatusCode()){
                case OpenVpnStatus.STATE_CODE_CONNECTED:
                    started = true;
                    release();
                    break;
                case OpenVpnStatus.STATE_CODE_TUN_ERROR:
                    Log.e(LOG_TAG, "TUN Error while starting open vpn connection!");
                    response = new KSDefaultResponse(KSResponse.VPNU_SERVICE_TUN_ERROR, "Tun is closed!");
                    release();
                    break;
                case OpenVpnStatus.STATE_CODE_PROXY_AUTH_FAILED:
                    Log.e(LOG_TAG, "Can not authenticate with proxy!");
                    response = new KSDefaultResponse(KSResponse.VPNU_SERVICE_PROXY_AUTH_ERROR, "Can not authenticate with proxy!");
                    release();
                    break;
                case OpenVpnStatus.STATE_CODE_EXECUTABLES_NOT_LINKED:
                    Log.e(LOG_TAG, "Can not link executables!");
                    response = new KSDefaultResponse(KSResponse.VPNU_SERVICE_EXECUTABLE_LINK_ERROR, "Can not link executables!");
                    release();
                    break;
            }
        }


        private void release(){
            if(!released){
                semaphore.release();
                released = true;
            }
        }

        @Override
        public void onError(Exception e) {
            Log.v(LOG_TAG, "OpenVpnStartListener onError");
            if(threadListener != null){
                threadListener.onError(e);
            }
        }

        @Override
        public void onFinished() {
            Log.v(LOG_TAG, "OpenVpnStartListener onFinished");
            release();
            if(threadListener != null){
                threadListener.onFinished();
            }
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }

        public boolean isStarted(){return started;}

        public KSResponse getResponse(){return response;}
    }

	private static final String LOG_TAG = AndroidOpenVpnManager.class.getSimpleName();
	private Context context;
	private OpenVpnStatus currentStatus;

	private OpenVpnManagementThread openVpnManagementThread;
	private OpenVpnThread openVpnThread;

	private OpenVpnStatusChangedListener statusChangedListener;
	private OpenVpnThreadListener threadListener;
    private OpenVpnStartListener startListener;

	/**
	 * While the connection is started, each connectivity change is passed to the management thread
	 * via networkChange; otherwise the change is ignored.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public final String NETWORK_STATE_CONNECTED_KEY = "NETWORK_STATE_CONNECTED_KEY";
        public final String NETWORK_STATE_DISCONNECTED_KEY = "NETWORK_STATE_DISCONNECTED_KEY";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(TextUtils.isEmpty(action)) return;

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if(isStarted()){
                    Log.v(LOG_TAG, "network changed!");
                    openVpnManagementThread.networkChange();
                }
            }
        }
	};

    //------------------------------------------------------------------------------------------
    //singleton
    //------------------------------------------------------------------------------------------
    private static AndroidOpenVpnManager mInstance;

    /**
     * Timer created by startThreadDebug for periodic thread counts.
     */
    private Timer threadCounter;


    private AndroidOpenVpnManager(){
    }

    /**
     * Must run before start. It stores the Context used to unregister the network receiver and
     * sets the initial DISABLED status that getStatus and stop read.
     */
    public void init(Context context){
        this.context = context;
        currentStatus = new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED);
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized AndroidOpenVpnManager getInstance(){
        if (mInstance == null) {
            mInstance = new AndroidOpenVpnManager();
        }
        return mInstance;
    }

    //------------------------------------------------------------------------------------------
    //OpenVpnManager
    //------------------------------------------------------------------------------------------
	@Override
	public void start(OpenVpnService openVpnService, OpenVpnServiceConfiguration configuration) throws KSException {
	    Log.v(LOG_TAG, "start with configuration \n " + configuration.toString());

        // A start on a running connection only stops it and returns without connecting again; the
        // caller must call start once more to reconnect.
        if(isStarted()){
            Log.e(LOG_TAG, "Vpn connection is already started! We should shut down it and restart!");
            stop();
            return;
        }

        // Status 2 marks a start in progress; stop() unblocks a start() that is still waiting.
        updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_CONNECTING));
        openVpnManagementThread = new OpenVpnManagementThread(openVpnService, configuration);
        openVpnThread = new OpenVpnThread(configuration);

        //init management interface first
        try{
            Log.v(LOG_TAG, "opening management interface...");
            // Opened before any thread or listener exists; if it fails, the threads are dropped
            // again (so the manager is not started) and start ends with 4003.
            openVpnManagementThread.openManagementInterface();
        }catch (IOException e){
            Log.e(LOG_TAG, "can not open management interface!...");
            e.printStackTrace();
            openVpnManagementThread = null;
            openVpnThread = null;
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Management interface is not opened! " + e.getMessage()));
        }

        // Each failure below becomes a KSException carrying VPNU_SERVICE_CAN_NOT_START_VPN or the
        // listener's response. finally clears startListener on every path, so a later stop does
        // not release a start that has already ended.
        try {
            startListener = new OpenVpnStartListener();
            startListener.getSemaphore().acquire();

            startNetworkListener();

            //set listeners
            openVpnThread.setStatusChangedListener(startListener);
            openVpnThread.setOpenVpnThreadListener(startListener);
            openVpnManagementThread.setStatusChangedListener(startListener);
            openVpnManagementThread.setOpenVpnThreadListener(startListener);

            //-------------------------------------------------------------------------------------
            //run thread for listening management interface
            Log.v(LOG_TAG, "management interface is opened!...");

            // The thread names are the ones countAllCurrentThreads looks for.
            new Thread(openVpnManagementThread, "OpenVPNManagementThread").start();
            new Thread(openVpnThread, "OpenVPNProcessThread").start();

            Log.v(LOG_TAG, "starting vpn...");
            //-------------------------------------------------------------------------------------

            //wait for start of threads
            startListener.getSemaphore().acquire();

            Log.v(LOG_TAG, "start finished! Started: " + startListener.isStarted());
            if(!startListener.isStarted()){
                if(startListener.getResponse() != null){
                    throw new KSException(startListener.getResponse());
                }else{
                    throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Start failed! "));
                }
            }
        }catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Start VPN interrupted! " + e.getMessage());
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Start interrupted! " + e.getMessage()));
        }catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "NPE in OVPN Manager start() method.");
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN, "Can't start VPN! " + e.getMessage()));
        }catch (KSException e){
            e.printStackTrace();
            Log.e(LOG_TAG, "Start VPN failed! " + e.getResponse().getResponseMessage());
            throw new KSException(e.getResponse());
        }finally {
            startListener = null;
        }

        //switch to regular listeners
        openVpnThread.setStatusChangedListener(null);
        openVpnThread.setOpenVpnThreadListener(null);
        openVpnManagementThread.setStatusChangedListener(openVpnStatusChangedListener);
        openVpnManagementThread.setOpenVpnThreadListener(managementThreadListener);
	}

	@Override
	public void stop() {
        Log.v(LOG_TAG, "stop");
        try {
            // isStarted is false after a failed management interface open or a completed stop, so
            // a second stop only resets the status.
            if(isStarted()){

                stopNetworkListener();

                // A stop during a start that is still waiting (in status 2 or a later connecting
                // status) releases that wait.
                if(startListener != null){
                    startListener.onFinished();
                }

                // Listeners are detached first so events raised during shutdown neither reach
                // updateStatus nor call stop again through managementThreadListener.
                openVpnManagementThread.setOpenVpnThreadListener(null);
                openVpnManagementThread.setStatusChangedListener(null);
                openVpnThread.setOpenVpnThreadListener(null);

                // Finish states are read before anything is stopped. The process thread is stopped
                // only if it had not finished at this point.
                boolean managerFinished = openVpnManagementThread.isFinished();
                boolean threadFinished = openVpnThread.isFinished();

                if (!managerFinished) {
                    // Permit count for the handshake. Example: when the thread is still running,
                    // the first acquire takes the permit (1 to 0), stop is issued, and the second
                    // acquire waits until onFinished gives one back. When the thread had already
                    // finished, the extra release leaves 2 permits, so both acquires pass.
                    final Semaphore semaphore = new Semaphore(1);
                    OpenVpnThreadListener threadListener = new OpenVpnThreadListener() {
                        @Override
                        public void onError(Exception e) {
                            Log.e(LOG_TAG, "Exception while disabling Open Vpn Thread! " + e.getMessage());
                        }

                        @Override
                        public void onFinished() {
                            Log.v(LOG_TAG, "Open Vpn Thread finished!");
                            semaphore.release();
                        }
                    };

                    openVpnManagementThread.setOpenVpnThreadListener(threadListener);
                    // A thread that finished before this listener was set reported to no one.
                    if (openVpnManagementThread.isFinished()) semaphore.release();
                    semaphore.acquire();
                    Log.v(LOG_TAG, "disabling open vpn management thread...");
                    openVpnManagementThread.stop();
                    // blocks until the management thread reports it has finished
                    semaphore.acquire();
                }

                if (!threadFinished) {
                    Log.v(LOG_TAG, "destroying open vpn thread process...");
                    openVpnThread.stop();
                }

                // Nulling both threads makes isStarted false, so start can run again.
                openVpnManagementThread = null;
                openVpnThread = null;
                Log.v(LOG_TAG, "Open Vpn is stopped!");
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Exception while exiting open vpn!");
            e.printStackTrace();
        }

        //update status
        if(getStatus().getStatusCode() != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK){
            updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
        }
	}

	@Override
	public OpenVpnStatus getStatus() {
		return currentStatus;
	}

	@Override
	public void updateStatus(OpenVpnStatus currentStatus) {
		Log.v(LOG_TAG, "updateStatus " + currentStatus.toString());

		this.currentStatus = currentStatus;

		if(statusChangedListener != null){
			statusChangedListener.onStatusChanged(currentStatus);
		}
	}

	@Override
	public void setStatusChangedListener(OpenVpnStatusChangedListener listener) {
		this.statusChangedListener = listener;
	}

    @Override
    public void setThreadListener(OpenVpnThreadListener listener){
        this.threadListener = listener;
    }

	/**
	 * Regular status path after a successful start: every status from the management thread goes
	 * through updateStatus.
	 */
	private OpenVpnStatusChangedListener openVpnStatusChangedListener = new OpenVpnStatusChangedListener() {
		@Override
		public void onStatusChanged(OpenVpnStatus status) {
			updateStatus(status);
		}
	};

	//------------------------------------------------------------------------------------------
	//Thread listeners
    private OpenVpnThreadListener managementThreadListener = new OpenVpnThreadListener() {
        @Override
        public void onError(Exception e) {
            Log.e(LOG_TAG, "Management error! " + e.getMessage());
        }

        @Override
        public void onFinished() {
            stop();
        }
    };

	//------------------------------------------------------------------------------------------
	//Network listeners
	private void stopNetworkListener() {
		// Unregisters only below Lollipop. An IllegalArgumentException for a receiver that was
		// never registered is logged and ignored.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try{
				context.unregisterReceiver(networkStateReceiver);
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "network receiver was not registered!");
				e.printStackTrace();
			}
		}
	}

	private void startNetworkListener() {
		// no network listener is registered
	}

	/**
	 * True from the moment start creates the threads until stop or a failed interface open clears
	 * them, including while start is still waiting.
	 */
	private boolean isStarted(){
		return openVpnManagementThread != null && openVpnThread != null;
	}

    //threads count
    private void startThreadDebug(){
        // Logs a count immediately and then every 10 s on the Timer's thread, until threadCounter
        // is cancelled.
        threadCounter = new Timer();
        threadCounter.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                countAllCurrentThreads();
            }
        }, 0, 10000);

    }

    private void countAllCurrentThreads(){
        Log.v("ThreadDebug", "-------------count-VPN-Threads-------------");

        // Counts the live threads that carry either of the two names given in start.
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();

        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap.entrySet()) {
            Thread key = entry.getKey();

            if(key.getName().equals("OpenVPNManagementThread") || key.getName().equals("OpenVPNProcessThread")){
                count++;
                Log.v("ThreadDebug", "id: " + key.getId() + " " + key.getName() + " state " + key.getState().name());
            }
        }

        Log.e("ThreadDebug", "current threads " + count);
    }
}
