/*
 * Runs the VPN as a foreground Android VpnService that clients drive through an AIDL binder or
 * through the OpenVpnService methods: store a configuration, then enable or disable the
 * connection. Enabling checks the configuration and the system permission, then marks the stored
 * configuration enabled. When the protocol config asks for it, it starts a Wise2 tunnel client on
 * free local ports, then hands the configuration to the OpenVPN manager. Status changes come back
 * through a listener that broadcasts the status code, refreshes the one foreground notification
 * and restarts a connection the stored configuration still marks as enabled. The private setup
 * must run before the managers are used; onStartCommand calls it, and enableVPN calls it when
 * needed. The static start and stop helpers block until onStartCommand or onDestroy sends its
 * broadcast.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.StringUtils;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs.AsyncDialogsManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs.DialogActivity;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.Constants;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUNetworkStateManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.AndroidOpenVpnManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnServiceConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnThreadListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport.Wise2Client;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport.Wise2Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class VPNUService extends VpnService implements OpenVpnService {
    public static final String LOG_TAG = "VPNUService";
    /**
     * Used both by startForeground and by notify, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 3000;
    public static final String PROCESS_NAME = "vpnuservice";

    /**
     * These action strings are read once, at class load, from the Constants singleton.
     */
    public static final String ON_NOTIFICATION_CLICK_ACTION = Constants.getInstance().ON_NOTIFICATION_CLICK_ACTION;
    private static final String ON_START_COMMAND_BROADCAST_ACTION = Constants.getInstance().ON_START_COMMAND_BROADCAST_ACTION;
    private static final String ON_DESTROYED_BROADCAST_ACTION = Constants.getInstance().ON_DESTROYED_BROADCAST_ACTION;
    private static final String TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION = Constants.getInstance().TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION;
    private static final String CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION = Constants.getInstance().CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION;
    private static final int TOGGLE_VPN_NOTIFICATION_BUTTON_REQUEST_CODE = 1;
    private static final int CANCEL_SERVICE_NOTIFICATION_BUTTON_REQUEST_CODE = 2;
    private static final String NOTIFICATION_BUTTON_TOKEN_EXTRA = "NOTIFICATION_BUTTON_TOKEN_EXTRA";

    /**
     * Random per service instance and put into both notification button intents; the button
     * receiver ignores any broadcast that does not carry this exact value, so only PendingIntents
     * built by this instance act.
     */
    private final String notificationButtonToken = UUID.randomUUID().toString();


    private AndroidOpenVpnManager openVpnManager;
    private VPNUNetworkStateManager networkStateManager;

    /**
     * Reset to false in onCreate, so each new service instance registers its listeners and button
     * receiver again in setup.
     */
    private boolean setupFinished = false;

    /**
     * Set when the cancel button is pressed so that no status update posts the notification again
     * while the service shuts down.
     */
    private boolean notificationsDisabled = false;

    /*---------------------------------------------Lifecycle methods------------------------------------------------*/
    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE, for which the base class returns its
        // own binder; for any other action it returns null, and clients get the AIDL binder below.
        Log.v(LOG_TAG, "onBind with action: " + intent.getAction());

        IBinder iBinder = super.onBind(intent);
        if (iBinder != null) {
            Log.v(LOG_TAG, "return IBinder");
            return iBinder;
        }

        Log.v(LOG_TAG, "return Service binder");
        return mBinder;
    }

    @Override
    public void onRevoke() {
        // The system calls this when another VPN takes over or the user revokes permission;
        // disabling also clears the enabled flag, so checkVpnState will not try to bring the
        // connection back.
        Log.v(LOG_TAG, "onRevoke");
        disableVPN();
        super.onRevoke();
    }


    @Override
    public void setup(OpenVpnConfiguration configuration) throws KSException {
        // Replacing the configuration under a live connection is avoided by disabling first; the
        // new configuration is then prepared and the notification redrawn to show the new state.
        Log.v(LOG_TAG, "setup with configuration");

        if (isVpnEnabled()) {
            Log.v(LOG_TAG, "can't setup, while vpn connection is running, disabling vpn connection...");
            disableVPN();
        }

        VPNUServiceConfigurationManager.getInstance().prepare(configuration);

        updateVpnServiceNotification();
        Log.v(LOG_TAG, "setup with configuration finished!");
    }

    @Override
    public void clearConfiguration() {
        if (isConfigurationSetupCompleted()) {
            // A running connection is stopped first, as it can no longer be disabled afterwards.
            disableVPN();
            VPNUServiceConfigurationManager.getInstance().removeCurrentConfiguration();
            updateVpnServiceNotification();
        }
    }

    @Override
    public boolean isConfigurationSetupCompleted() {
        // Reads only the configuration manager, so it works before setup has created the OpenVPN
        // manager.
        return VPNUServiceConfigurationManager.getInstance().isConfigured();
    }


    /**
     * Enables the current configuration and starts the vpn connection,
     * requesting the system vpn permission first if needed.
     */
    @Override
    public void enableVPN() throws KSException {
        // Blocking call: it can wait for the permission dialog and for the Wise2 client to start,
        // which is why notification and recovery paths run it on their own threads.
        Log.v(LOG_TAG, "enableVPN");

        // setup creates openVpnManager, which the start call below needs; before onStartCommand
        // has run it would otherwise be null.
        if (!isSetupFinished()) {
            setup();
        }

        if (!isConfigurationSetupCompleted()) {
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "You should setup with valid configuration first!"));
        }

        // If the permission is missing, obtainSystemPermission shows the system request, and a
        // false result ends the call with CAN_NOT_OBTAIN_PERMISSION before anything is enabled.
        boolean obtained = VPNUServiceConfigurationManager.getInstance().isSystemPermissionObtained();
        Log.v(LOG_TAG, "permission obtained: " + obtained);
        if (!obtained) {
            Log.v(LOG_TAG, "show system permission request dialog...");
            if (!VPNUServiceConfigurationManager.getInstance().obtainSystemPermission()) {
                Log.e(LOG_TAG, "User refused to grant permission!");
                throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION, "User refused to grant permission!"));
            } else {
                Log.v(LOG_TAG, "system permission obtained!");
            }
        }


        Log.v(LOG_TAG, "enabling configuration...");
        // The enabled flag is stored before the connection starts, so a later DISABLED status with
        // this flag set is read by checkVpnState as an unexpected shutdown and recovered.
        setVpnEnabled();
        updateVpnServiceNotification();
        Log.v(LOG_TAG, "Start vpn with " + VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration());

        getApplicationContext().sendBroadcast(new Intent(ENABLE_VPN_CONNECTION_BROADCAST_ACTION));

        //Start wise 2 client if is needed.
        if (VPNUServiceConfigurationManager.getInstance().getCurrentProtoConfig().isUseWise2()) {
            // May move busy local ports and re-prepare the configuration, so it must run before
            // the client is started with the config file below.
            checkWise2Port(VPNUServiceConfigurationManager.getInstance().getSavedWise2Config());
            // Any client left from an earlier run is stopped first so the new one starts alone.
            Wise2Client.stopClient();
            boolean startClient = Wise2Client.startClientSynchronized(
                    VPNUServiceConfigurationManager.getInstance().getWise2ConfigFilePath());
            if (!startClient) {
                // Disabling resets the stored flag and stops any partial tunnel before the error
                // is reported to the caller.
                disableVPN();
                throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_WISE2_TUNNEL_NOT_STARTED, "Error starting Wise2 tunnel"));
            }
        }

        try {
            openVpnManager.start(this, VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration());
        } catch (KSException ex) {
            Log.e(LOG_TAG, "Exception while starting open vpn service! " + ex.getMessage());
            // handleException shows the tunnel error dialog for TUN errors; when it reports the
            // exception as not handled, the connection is disabled and the same response is thrown
            // again.
            if (!handleException(ex)) {
                Log.e(LOG_TAG, "Exception was not handled! Stop vpn service " + ex.getMessage());
                disableVPN();
                throw new KSException(ex.getResponse());
            }
        } finally {
            // Runs on success and on failure, so the notification always matches the final state.
            updateVpnServiceNotification();
        }
    }

    @Override
    public void disableVPN() {
        Log.v(LOG_TAG, "disableVPN");

        // An already disabled configuration can still show WAITING_FOR_NETWORK; that status is
        // replaced with DISABLED so clients and the notification stop showing a pending
        // connection.
        if (!isVpnEnabled()) {
            Log.v(LOG_TAG, "vpn is already disabled");
            // 11: waiting, 1: disabled
            if (getStatus() != null && getStatus().getStatusCode() == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
                Log.d(LOG_TAG, "VPN already disabled, it only in Waiting mode. So just update state to DISABLED");
                openVpnManager.updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
            }
            return;
        }

        Log.v(LOG_TAG, "disabling configuration...");
        // The flag is cleared before stopping the manager, so the DISABLED status that follows is
        // not taken by checkVpnState as a shutdown to recover from.
        setVpnDisabled();
        updateVpnServiceNotification();
        getApplicationContext().sendBroadcast(new Intent(DISABLE_VPN_CONNECTION_BROADCAST_ACTION));
        openVpnManager.stop();
        // Defaults to true so that if the protocol config cannot be read, a Wise2 client that may
        // be running is still stopped.
        boolean useWise2 = true;
        try {
            useWise2 = VPNUServiceConfigurationManager.getInstance().getCurrentProtoConfig().isUseWise2();
        } catch (KSException e) {
            Log.e(LOG_TAG, "Error reading current protoConfig in disableVpn. Msg: " + e.getMessage());
        }
        if (useWise2) {
            Wise2Client.stopClient();
        }
        updateVpnServiceNotification();
    }

    @Override
    public boolean isVpnEnabled() {
        // Any KSException from the configuration manager is printed and counted as disabled.
        boolean vpnEnabled = false;
        try {
            vpnEnabled = VPNUServiceConfigurationManager.getInstance().isConfigured()
                    && VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration().isEnabled();
        } catch (KSException e) {
            e.printStackTrace();
        }

        return vpnEnabled;
    }

    private boolean isVpnDisconnectable() {
        // Decides the button label and what the toggle does: waiting for network counts as
        // connected, so the user can cancel a connection that is waiting to resume.
        return isVpnEnabled() || (getStatus() != null && getStatus().getStatusCode() == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK);
    }

    @Override
    public OpenVpnStatus getStatus() {
        // openVpnManager is null until setup, so UNKNOWN is reported instead of calling it.
        if (isSetupFinished()) {
            return openVpnManager.getStatus();
        }
        return new OpenVpnStatus(OpenVpnStatus.STATE_CODE_UNKNOWN);
    }

    @Override
    public Builder getVpnBuilder() {
        // A fresh VpnService.Builder for each call, used to set up the tunnel interface.
        return new Builder();
    }

    @Override
    public boolean protect(int socket) {
        // Marks the socket so its traffic bypasses the VPN tunnel; exposed so code outside this
        // class can protect its own sockets.
        return super.protect(socket);
    }

    @Override
    public void setReconnectMode(VPNUReconnectMode reconnectMode) {
        // Before setup there is no manager; setup reads the stored mode and trusted networks.
        if (networkStateManager != null) networkStateManager.notifyReconnectModeChanged(reconnectMode);
    }

    @Override
    public void notifyTrustedNetworksListChanged() {
        if (networkStateManager != null) networkStateManager.notifyTrustedNetworksListChanged();
    }


    /**
     * Blocks until onStartCommand sends its broadcast. The receiver's Semaphore starts with one
     * permit: the first acquire takes it at once, and the second waits until onReceive releases
     * one. The receiver is registered before the service is started, so the broadcast cannot
     * arrive unseen. onReceive runs on the main thread, as does onStartCommand, so a call from the
     * main thread would never return.
     */
    public static void startService(Context context) throws KSException {
        Context applicationContext = context.getApplicationContext();
        Log.i(LOG_TAG, "startService");
        try {
            OnServiceEventReceiver onServiceEventReceiver = new OnServiceEventReceiver();
            applicationContext.registerReceiver(onServiceEventReceiver, new IntentFilter(ON_START_COMMAND_BROADCAST_ACTION));

            onServiceEventReceiver.getSemaphore().acquire();
            Log.v(LOG_TAG, "starting service...");
            startServiceAsync(applicationContext);

            onServiceEventReceiver.getSemaphore().acquire();
            Log.v(LOG_TAG, "service started...");
            applicationContext.unregisterReceiver(onServiceEventReceiver);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Unexpected error while starting service! " + e.getMessage());
            e.printStackTrace();
            // An interrupt while waiting leaves the receiver registered and is reported as
            // KS_ERROR_UNKNOWN.
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, "Unexpected error while starting service! " + e.getMessage()));
        }
    }

    public static void startServiceAsync(Context context) {
        context.startService(new Intent(context.getApplicationContext(), VPNUService.class));
    }


    public static void stopService(Context context) throws KSException {
        Log.i(LOG_TAG, "stopService");
        try {
            OnServiceEventReceiver onServiceEventReceiver = new OnServiceEventReceiver();
            context.registerReceiver(onServiceEventReceiver, new IntentFilter(ON_DESTROYED_BROADCAST_ACTION));

            // The same one-permit pattern as startService: this acquire takes the permit, and the
            // next one waits for the destroyed broadcast sent from onDestroy. A service that is
            // not running is never destroyed, so it is not waited for.
            onServiceEventReceiver.getSemaphore().acquire();
            // Checked before stopping, because afterwards the process list can no longer tell
            // whether a destroy broadcast is coming.
            boolean running = VPNUServiceConnection.getInstance().isServiceRunning(context);
            Log.v(LOG_TAG, "destroying service...");
            stopServiceAsync(context);

            if (running) onServiceEventReceiver.getSemaphore().acquire();
            Log.v(LOG_TAG, "service destroyed...");
            context.unregisterReceiver(onServiceEventReceiver);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Unexpected error while destroying service! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, "Unexpected error while starting service! " + e.getMessage()));
        }
    }

    public static void stopServiceAsync(Context context) {
        Log.v(LOG_TAG, "stopServiceAsync");
        // Returns at once; onDestroy runs later on the main thread.
        context.stopService(new Intent(context, VPNUService.class));
    }
    /*---------------------------------------------Service methods------------------------------------------------*/


    private void setVpnEnabled() throws KSException {
        // Any KSException is passed to the caller, so enableVPN stops before broadcasting or
        // starting anything.
        VPNUServiceConfigurationManager.getInstance().enableConfiguration();
    }

    private void setVpnDisabled() {
        try {
            // A failure is logged and swallowed, so disableVPN still stops the manager and tunnel.
            VPNUServiceConfigurationManager.getInstance().disableConfiguration();
        } catch (KSException e) {
            Log.e(LOG_TAG, "Can not disable configuration, reason: " + e.getResponse().getResponseMessage());
            e.printStackTrace();
        }
    }


    private void setup() {
        Log.v(LOG_TAG, "setup");
        // Makes repeated calls from onStartCommand and enableVPN no-ops within one service
        // instance.
        if (setupFinished) return;

        // Both managers are singletons that outlive this instance; init and the listener setters
        // tie them to this service.
        openVpnManager = AndroidOpenVpnManager.getInstance();
        AndroidOpenVpnManager.getInstance().init(getApplicationContext());
        openVpnManager.setStatusChangedListener(statusChangedListener);
        openVpnManager.setThreadListener(openVpnThreadListener);

        networkStateManager = VPNUNetworkStateManager.getInstance();
        // The network manager receives the OpenVPN manager, since the reconnect mode and trusted
        // networks are passed to it.
        networkStateManager.init(getApplicationContext(), openVpnManager);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION);
        intentFilter.addAction(CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION);
        // Registered on the application context and removed in stopTaskThread from onDestroy.
        getApplicationContext().registerReceiver(onNotificationClickReceiver, intentFilter);

        setupFinished = true;
    }

    private void checkVpnState() {
        // enabled in configuration but the connection is disabled (1)
        if (isVpnEnabled() && openVpnManager.getStatus().getStatusCode() == OpenVpnStatus.STATE_CODE_DISABLED) {
            Log.e(LOG_TAG, "Recovering vpn connection from unexpected shutdown...");
            // A new thread is used because enableVPN blocks, and this runs on the main thread or
            // inside a status callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        enableVPN();
                    } catch (KSException e) {
                        Log.e(LOG_TAG, "Vpn connection failed to recover! Reason: " + e.getResponse().getResponseMessage());
                        e.printStackTrace();
                        // A failed recovery clears the flag and stops the whole service, so it is
                        // not tried again on the next status change.
                        disableVPN();
                        stopServiceSafe();
                    }
                }
            }).start();
        }
    }

    private void checkWise2Port(Wise2Config cfg) {
        boolean reprepareNeeded = false;
        // Each interface's local in-port is tested by binding a ServerSocket to it and closing it
        // at once.
        for (Wise2Config.Interface i : cfg.getInterfaces()) {
            Log.d(LOG_TAG, "=======================================");
            Log.d(LOG_TAG, "Checking port for Wise 2 interface: \n" + i.getInType() + ":" + i.getOutType() + "; \n"
                    + i.getRemoteAddress() + ":" + i.getRemotePort() + "\nCurrent InPort: " + i.getInPort());
            boolean portFree;
            ServerSocket socket;
            try {
                socket = new ServerSocket(i.getInPort());
                portFree = true;
                socket.close();
            } catch (IOException ignored) {
                portFree = false;
            }
            if (!portFree) {
                try {
                    // Port 0 makes the system choose a free ephemeral port, which is stored in the
                    // interface config before the socket is closed.
                    socket = new ServerSocket(0);
                    i.setInPort(socket.getLocalPort());
                    socket.close();
                    Log.d(LOG_TAG, "Port in Use. New Port: " + i.getInPort());
                } catch (IOException ignored) {
                    Log.d(LOG_TAG, "Port in Use. But we can't change it.");

                }
                // Set even when no new port could be chosen, so the configuration is still
                // prepared again.
                reprepareNeeded = true;
            } else {
                Log.d(LOG_TAG, "Port is available.");
            }
            Log.d(LOG_TAG, "=======================================");
        }
        if (reprepareNeeded) {
            Log.d(LOG_TAG, "We need to re-prepare configuration. Trying...");
            // Rebuild the OpenVpnConfiguration from the current one with the updated Wise2 config and prepare it again.
            try {
                OpenVpnServiceConfiguration currentConfiguration = VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration();
                // Keeps the current config source and protocol string and swaps in only the
                // changed Wise2 config.
                OpenVpnConfiguration conf = new OpenVpnConfiguration(currentConfiguration.getConfigSource(), new VPNUProtoConfig(currentConfiguration.getProtoConfigStr()), cfg);
                VPNUServiceConfigurationManager.getInstance().prepare(conf);
                // enableVPN has already set the enabled flag, so the prepared configuration is
                // enabled again to keep that state.
                VPNUServiceConfigurationManager.getInstance().enableConfiguration();
                Log.d(LOG_TAG, "Successfully re-prepared!");
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't re-prepare config: ");
                e.printStackTrace();
            }
        }
    }

    private boolean isSetupFinished() {
        return setupFinished;
    }

    private void stopTaskThread() {
        Log.v(LOG_TAG, "stopTaskThread");
        try {
            // IllegalArgumentException means the receiver was never registered, which happens when
            // setup did not run in this instance.
            getApplicationContext().unregisterReceiver(onNotificationClickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.v(LOG_TAG, "Receiver not registered. Skipping that step.");
        }
    }

    private void sendConnectivityCheckNotification() {
        Log.v(LOG_TAG, "sendConnectivityCheckNotification");
        // Broadcast after an OpenVPN thread error and before a disconnect from the notification.
        getApplicationContext().sendBroadcast(new Intent(CHECK_SERVICE_CONNECTION_BROADCAST_ACTION));
    }


    private boolean isMainProcessAlive() {
        // Compares each running process's name with a fixed process name; the receiver only logs
        // the result.
        ActivityManager am = (ActivityManager) getApplicationContext().
                getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName
                        .compareTo("com.dordezo.vpnunlimitedsample") == 0) {
                return true;
            }
        }
        return false;
    }

    private Notification getVpnServiceNotification(NotificationManager notificationManager) {
        Intent onNotificationClickIntent = new Intent(ON_NOTIFICATION_CLICK_ACTION);
        // The content intent is a broadcast limited to the facade's package, so tapping the
        // notification is handled by the app, not by this service.
        onNotificationClickIntent.setPackage(VPNUFacade.getInstance().getPackageName());
        PendingIntent onNotificationClickPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, onNotificationClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        OpenVpnStatus status = getStatus();
        String textContent = status.toString();
        // Example: for a resource "Connected to %s" and region "X" with description "Y", the text
        // becomes "Connected to X Y"; a resource without %s gets " X Y" appended instead.
        if (status.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTED) {
            try {
                OpenVpnServiceConfiguration config = VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration();
                if (config != null) {
                    String regionInfo = config.getRegionName() + " " + config.getRegionDescription();
                    String connectedTo = getResources().getString(R.string.S_VPN_SERVICE_NOTIFICATION_CONNECTED_TO);
                    if (connectedTo.contains("%s")) {
                        textContent = String.format(connectedTo, regionInfo);
                    } else {
                        textContent = connectedTo + " " + regionInfo;
                    }
                }
            } catch (KSException e) {
                e.printStackTrace();
            }
        }

        Intent vpnButtonIntent = new Intent(TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION);
        vpnButtonIntent.setPackage(getPackageName());
        // Both button intents carry the instance token; each gets its own request code, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the notification is rebuilt.
        vpnButtonIntent.putExtra(NOTIFICATION_BUTTON_TOKEN_EXTRA, notificationButtonToken);
        Intent cancelServiceButtonIntent = new Intent(CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION);
        cancelServiceButtonIntent.setPackage(getPackageName());
        cancelServiceButtonIntent.putExtra(NOTIFICATION_BUTTON_TOKEN_EXTRA, notificationButtonToken);
        PendingIntent vpnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), TOGGLE_VPN_NOTIFICATION_BUTTON_REQUEST_CODE, vpnButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancelServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), CANCEL_SERVICE_NOTIFICATION_BUTTON_REQUEST_CODE, cancelServiceButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        int vpnIcon = R.drawable.notification_button_off;
        String vpnButtonString = getString(R.string.S_CONNECT);


        // Defaults to Connect and switches to Disconnect while connected or waiting, matching what
        // the receiver's toggle will do.
        if (isVpnDisconnectable()) {
            vpnIcon = R.drawable.notification_button_on;
            vpnButtonString = getString(R.string.S_DISCONNECT);
        }

        Log.v(LOG_TAG, "update notification: " + vpnButtonString);

        int vpnNotificationIcon = R.drawable.notification_vpn_icon;
        String channel_id = "1";
        String channel_name = "Main";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(vpnNotificationIcon)
                .setContentTitle(StringUtils.getStringById(this, R.string.S_VPN_SERVICE_NOTIFICATION_TITLE))
                .setContentIntent(onNotificationClickPendingIntent)
                .setContentText(textContent)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // The toggle button is shown only when a configuration exists, since enableVPN would fail
        // without one.
        if (isConfigurationSetupCompleted()) {
            builder.addAction(vpnIcon, vpnButtonString, vpnPendingIntent);
        }

        // The cancel button is always added so the service can be stopped from the notification in
        // any state.
        builder.addAction(R.drawable.notification_close_btn, getString(R.string.S_CANCEL), cancelServicePendingIntent);

        if (status.isIntermediateState()) {
            // Intermediate states show a determinate progress bar of getConnectionProgress out of
            // MAX_PROGRESS.
            builder.setProgress(OpenVpnStatus.MAX_PROGRESS, status.getConnectionProgress(), false);
            builder.setContentText(textContent);
        }

        //create notification channel for API>=26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            // Called on every rebuild; creating a channel that already exists does not reset its
            // settings, so this is harmless.
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel_id);
        }

        return builder.build();
    }

    private void updateVpnServiceNotification() {
        // After a cancel, status changes would otherwise post the notification again while the
        // service is stopping.
        if (notificationsDisabled) {
            Log.v(LOG_TAG, "notifications disabled!");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, getVpnServiceNotification(notificationManager));
    }

    private BroadcastReceiver onNotificationClickReceiver = new BroadcastReceiver() {
        // The button receiver accepts one press per second; the Timer thread clears the block flag
        // after that delay.
        public static final long BLOCK_DELAY_MILLISEC = 1000;
        private Timer timer = new Timer();
        private boolean buttonsBlocked = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!notificationButtonToken.equals(intent.getStringExtra(NOTIFICATION_BUTTON_TOKEN_EXTRA))) return;
            // Presses within BLOCK_DELAY_MILLISEC (1000 ms) of an accepted press are dropped. This
            // keeps a double tap from toggling twice.
            if (buttonsBlocked) return;

            // Both values are only logged.
            boolean mainProcessAlive = isMainProcessAlive();
            boolean isArtDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            Log.v(LOG_TAG, "mainProcessAlive " + mainProcessAlive);
            Log.v(LOG_TAG, "isArtDevice " + isArtDevice);

            blockNotificationButtons();

            // Toggle work runs on new threads because this runs on the main thread and enableVPN
            // blocks.
            if (intent.getAction().equals(TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION) ) {
                Log.v(LOG_TAG, "On vpn toggled from notification button");
                if (isVpnDisconnectable()) {
                    sendConnectivityCheckNotification();
                    toggleVpnDisabled();
                } else {
                    toggleVpnEnabled();
                }
            }

            else if (intent.getAction().equals(CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION)) {
                Log.v(LOG_TAG, "On service cancelled notification button");
                // Listeners are detached first, so status changes during shutdown neither post the
                // notification nor start recovery.
                openVpnManager.setThreadListener(null);
                openVpnManager.setStatusChangedListener(null);
                // Clients receive DISABLED right away, before the connection has actually stopped.
                sendOpenVpnStatusNotification(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
                notificationsDisabled = true;
                cancelVpnService();
            }
        }

        private void blockNotificationButtons() {
            buttonsBlocked = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                  // Runs on the Timer's own thread, so the flag is written from a thread other
                  // than the receiver's.
                  buttonsBlocked = false;
                }
            }, BLOCK_DELAY_MILLISEC);
        }

        private void toggleVpnEnabled() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        enableVPN();
                    } catch (KSException e) {
                        Log.e(LOG_TAG, "can not start vpn from notification!");
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        private void toggleVpnDisabled() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                   disableVPN();
                }
            }).start();
        }

        private void cancelVpnService() {
            if (isVpnDisconnectable()) {
                toggleVpnDisabled();
            }

            // The network manager is told DISABLED directly, because the status listener was
            // removed above and will not relay it.
            networkStateManager.notifyOpenVpnStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED));
            stopServiceSafe();
        }
    };

    private OpenVpnStatusChangedListener statusChangedListener = new OpenVpnStatusChangedListener() {
        @Override
        public void onStatusChanged(OpenVpnStatus status) {
            // Clients hear about the new status first; recovery, notification and the network
            // manager follow in that order.
            sendOpenVpnStatusNotification(status);

            // WAITING_FOR_NETWORK does not trigger the recovery check.
            if (status.getStatusCode() != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
                checkVpnState();
            }
            updateVpnServiceNotification();

            networkStateManager.notifyOpenVpnStatusChanged(status);
        }
    };

    private OpenVpnThreadListener openVpnThreadListener = new OpenVpnThreadListener() {
        @Override
        public void onError(Exception error) {
            // OpenVPN thread errors are passed on as a connectivity check broadcast; a normal
            // finish does nothing.
            sendConnectivityCheckNotification();
        }

        @Override
        public void onFinished() {
        }
    };

    private void sendOpenVpnStatusNotification(OpenVpnStatus status) {
        Log.v(LOG_TAG, "send status to client: " + status.toString());
        Intent openVpnStateIntent = new Intent(OPEN_VPN_STATE_BROADCAST_ACTION);
        // Limited to the facade's package and carries only the integer status code under the
        // status key.
        openVpnStateIntent.setPackage(VPNUFacade.getInstance().getPackageName());
        openVpnStateIntent.putExtra(OPEN_VPN_STATE_BROADCAST_STATUS_KEY, status.getStatusCode());
        getApplicationContext().sendBroadcast(openVpnStateIntent);
    }


    private void stopServiceSafe() {
        // Uses the application context, so it still works when called from a receiver or worker
        // thread.
        stopServiceAsync(getApplicationContext());
    }

    private boolean isVpnObfuscated() {
        boolean vpnObfuscated = false;
        try {
            vpnObfuscated = VPNUServiceConfigurationManager.getInstance().isConfigured()
                    && VPNUServiceConfigurationManager.getInstance().getCurrentConfiguration().isObfuscated();
        } catch (KSException e) {
            e.printStackTrace();
        }

        return vpnObfuscated;
    }

    protected void showTunErrorDialog() {
        Log.v(LOG_TAG, "showUseSystemProxyDialog");

        try {
            // An interrupt while the dialog is shown is only printed.
            AsyncDialogsManager.showDialog(getApplicationContext(), DialogActivity.DIALOG.TUN_ERROR);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean handleException(KSException exception) throws KSException {
        boolean handled = false;

        // Only VPNU_SERVICE_TUN_ERROR is acted on: the tunnel error dialog is shown and the
        // connection disabled; other codes fall through to the default.
        switch (exception.getResponse().getResponseCode()) {
            case KSResponse.VPNU_SERVICE_TUN_ERROR:
                //tunnel error
                showTunErrorDialog();
                disableVPN();
                break;

            default:
                break;
        }

        return handled;
    }


    /*---------------------------------------------Service Broadcast receivers------------------------------------------------*/


    static class OnServiceEventReceiver extends BroadcastReceiver {
        /**
         * One permit: the waiter takes it first, so its next acquire blocks until onReceive
         * releases a permit when the awaited broadcast arrives.
         */
        private Semaphore semaphore = new Semaphore(1);

        @Override
        public void onReceive(Context ctx, Intent i) {
            Log.v(LOG_TAG, "StartCommandReceiver onReceive");
            semaphore.release();
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }
    }



    /*---------------------------------------------Remote service interface methods------------------------------------------------*/


    private final IRemoteVPNUService.Stub mBinder = new IRemoteVPNUService.Stub() {

        @Override
        public int setup(OpenVpnConfiguration configuration) throws RemoteException {
            try {
                VPNUService.this.setup(configuration);
            } catch (KSException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Unable to setup vpn  " + e.getResponse().getResponseMessage());
                return e.getResponse().getResponseCode();
            }
            return KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;
        }

        @Override
        public void clearConfiguration() throws RemoteException {
            VPNUService.this.clearConfiguration();
        }

        @Override
        public boolean isConfigurationSetupCompleted() throws RemoteException {
            Log.v(LOG_TAG, "isConfigurationSetupCompleted");
            return VPNUService.this.isConfigurationSetupCompleted();
        }

        @Override
        public int enableVPN() throws RemoteException {
            try {
                VPNUService.this.enableVPN();
            } catch (KSException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Unable to start vpn " + e.getResponse().getResponseMessage());
                return e.getResponse().getResponseCode();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Unable to start exception due to error: " + ex.getMessage());
                return KSResponse.KS_ERROR_UNKNOWN;
            }
            return KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;
        }

        @Override
        public int disableVPN() throws RemoteException {
            VPNUService.this.disableVPN();
            return KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL;
        }

        @Override
        public boolean isVpnEnabled() throws RemoteException {
            return VPNUService.this.isVpnEnabled();
        }

        @Override
        public int getStatus() throws RemoteException {
            // Before setup this reports STATE_CODE_UNKNOWN, since getStatus cannot reach the
            // manager yet.
            return VPNUService.this.getStatus().getStatusCode();
        }

        @Override
        public void setReconnectMode(VPNUReconnectMode reconnectMode) throws RemoteException {
            VPNUService.this.setReconnectMode(reconnectMode);
        }

        @Override
        public void notifyTrustedNetworksListChanged() {
            VPNUService.this.notifyTrustedNetworksListChanged();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.v(LOG_TAG, "onStartCommand " + startId);
        // Both managers are set up before setup and checkVpnState, which read the stored
        // configuration and preferences.
        VPNUServiceConfigurationManager.getInstance().init(getApplicationContext());
        KSPreferencesManager.getInstance().init(getApplicationContext());
        setup();
        checkVpnState();
        // Going foreground with the shared notification id keeps the VPN process running while in
        // the background.
        startForeground(NOTIFICATION_ID, getVpnServiceNotification((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)));

        // Releases the waiter in startService once setup and recovery have begun.
        getApplicationContext().sendBroadcast(new Intent(ON_START_COMMAND_BROADCAST_ACTION));
        Log.v(LOG_TAG, "onStartCommand finished!");
        // If the system kills the service, it restarts it and redelivers the intent, which runs
        // checkVpnState again.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate");
        super.onCreate();

        setupFinished = false;
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        super.onDestroy();

        // Removes the button receiver; the IllegalArgumentException case covers an instance whose
        // setup never ran.
        stopTaskThread();
        // The managers outlive this instance; the next instance's setup sets its own listeners.
        if (isSetupFinished()) {
            openVpnManager.setStatusChangedListener(null);
            openVpnManager.setThreadListener(null);
        }
        // Releases the waiter in stopService.
        getApplicationContext().sendBroadcast(new Intent(ON_DESTROYED_BROADCAST_ACTION));
    }

    @Override
    public void onLowMemory() {
        Log.v(LOG_TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(LOG_TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

}
