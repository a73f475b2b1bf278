/*
 * Keeps one bound connection to the VPN service for the process and hands out its remote
 * interface, starting the service first if it is not running. getService binds lazily and blocks
 * on a semaphore until the system's connection callback stores the interface. Later calls reuse
 * that cached interface until onServiceDisconnected or disconnect clears it. stopService unbinds
 * and then stops the service when it is found running.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;

import java.util.List;
import java.util.concurrent.Semaphore;

public class VPNUServiceConnection implements ServiceConnection {

    private static final String LOG_TAG = VPNUServiceConnection.class.getSimpleName();

    /**
     * Recreated for each bind attempt; the connection callbacks release it to wake the thread
     * waiting in getService.
     */
    private Semaphore connectionSemaphore;
    /**
     * Cached remote interface; null before binding and after disconnect.
     */
    private IRemoteVPNUService vpnService;
    private static VPNUServiceConnection mInstance;

    private VPNUServiceConnection() {
    }

    public static synchronized VPNUServiceConnection getInstance() {
        if (mInstance == null) {
            mInstance = new VPNUServiceConnection();
        }

        return mInstance;
    }

    // inheritance

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes the next getService bind again; a thread still waiting gets
        // null.
        Log.v(LOG_TAG, "VpnServiceConnection onServiceDisconnected");
        vpnService = null;
        connectionSemaphore.release();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(LOG_TAG, "VpnServiceConnection onServiceConnected");
        // asInterface wraps the binder in a proxy for the remote service.
        vpnService = IRemoteVPNUService.Stub.asInterface(service);
        connectionSemaphore.release();

    }

    /**
     * Synchronized, so only one thread binds at a time; threads queued behind it see the cached
     * interface. ServiceConnection callbacks arrive on the main thread, so this must be called
     * from another thread or the second acquire never returns.
     */
    public synchronized IRemoteVPNUService getService(Context context) throws KSException {

        Log.v(LOG_TAG, "getService");

        if (vpnService != null) {
            Log.v(LOG_TAG, "service connection is already established!");
            return vpnService;
        }

        Log.v(LOG_TAG, "establishing service connection...");

        try {

            // With one permit, the first acquire drops the count to zero, so the second blocks
            // until onServiceConnected or onServiceDisconnected releases it.
            connectionSemaphore = new Semaphore(1);
            connectionSemaphore.acquire();
            connectToService(context);
            connectionSemaphore.acquire();

            Log.v(LOG_TAG, "service connection established!");

        } catch (InterruptedException e) {

            Log.e(LOG_TAG, "Unexpected error while connecting to service! " + e.getMessage());
            e.printStackTrace();
            // Interruption while waiting is reported as a KSException with KS_ERROR_UNKNOWN.
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, "Unexpected error while connecting to service!"));
        }

        return vpnService;
    }

    public boolean isServiceRunning(Context context) {
        return isServiceRunning(context, VPNUService.class);
    }

    /**
     * The logged isVpnEnabled is a remote call; if it throws RemoteException, disconnect is
     * skipped.
     */
    public void onCloseConnection(Context context) throws KSException {

        try {
            if (vpnService != null) {
                Log.v(LOG_TAG, "onCloseConnection, vpn is active: " + vpnService.isVpnEnabled());
                disconnect(context);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopService(Context context) throws KSException {

        onCloseConnection(context);

        if (isServiceRunning(context, VPNUService.class)) {
            Log.v(LOG_TAG, "stopping service...");
            VPNUService.stopService(context);
        } else {
            Log.v(LOG_TAG, "available service is not found...");
        }
    }

    public void recoverService(Context context) {
        Log.v(LOG_TAG, "recoverService");
        VPNUService.startServiceAsync(context);
    }

    private void disconnect(Context context) {

        if (vpnService == null) {
            Log.v(LOG_TAG, "service connection is already closed!");
            return;
        }

        Log.v(LOG_TAG, "disconnect");

        try {
            // unbindService throws IllegalArgumentException when not bound; that is logged and the
            // cache is still cleared below.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Service not registered!");
            e.printStackTrace();
        }

        vpnService = null;
        Log.v(LOG_TAG, "service connection is closed!");
    }

    private void connectToService(Context context) throws KSException {

        if (isServiceRunning(context)) {
            Log.v(LOG_TAG, "service is available...");
        } else {
            Log.v(LOG_TAG, "starting service...");
            VPNUService.startService(context);
        }

        Log.v(LOG_TAG, "binding to service...");
        Intent intent = new Intent(context, VPNUService.class);
        // BIND_ABOVE_CLIENT makes the service more important than this client when the system
        // reclaims memory.
        context.bindService(intent, this, Context.BIND_ABOVE_CLIENT);
    }

    /**
     * True only when the service is reported as started and a running process name contains
     * vpnuservice; both checks must pass.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean started = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                started = service.started;
                break;
            }
        }

        boolean processRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            String name = procInfos.get(i).processName;
            if (name.contains("vpnuservice")) {
                processRunning = true;
                break;
            }
        }

        return started && processRunning;
    }

}
