/*
 * Tracks the device's active network and decides, from the stored reconnect mode and trusted Wi-Fi
 * list, when to ask the remote VPN service to turn the VPN on or off. Network events (a
 * NetworkCallback on API 23+, the connectivity broadcast before that) lead to handleNetworkState,
 * which classifies the connection as mobile, protected Wi-Fi, unprotected Wi-Fi or disconnected
 * and compares it with the previous state. OpenVPN status updates arrive through
 * notifyOpenVpnStatusChanged and are kept in statusCode, which every decision reads. Entering the
 * connecting state arms a 30-second timer that restarts or parks a connection that never
 * completes. Enable and disable requests go through VPNUServiceConnection on short-lived threads,
 * and init must run before the other instance methods because it sets the context, managers, mode
 * and list they use.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn.PrefNames;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.AndroidOpenVpnManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VPNUNetworkStateManager {

    /**
     * Created lazily by getInstance; every caller shares this one object.
     */
    private static VPNUNetworkStateManager instance;

    public static final String LOG_TAG = VPNUNetworkStateManager.class.getSimpleName();

    static enum NetworkStates {
        CONNECTED_WIFI_PROTECTED,
        CONNECTED_WIFI_UNPROTECTED,
        CONNECTED_MOBILE,
        DISCONNECTED
    }
    /**
     * Static, so getNetworkState can read it without an instance; null until handleNetworkState
     * first runs.
     */
    private static NetworkStates networkState;
    private ConnectivityManager connectivityManager;
    private VPNUReconnectMode reconnectMode;
    private AndroidOpenVpnManager openVpnManager;
    private Context context;
    private ArrayList<String> trustedNetworksSSIDs;
    /**
     * Last OpenVPN state code seen in notifyOpenVpnStatusChanged; starts at 0 until the first
     * status arrives.
     */
    private int statusCode;
    /**
     * Pending connecting-timeout timer, or null when none is armed; replaced on each start because
     * a cancelled Timer cannot be scheduled again.
     */
    private Timer statusChecker;
    /**
     * Forces handleNetworkState to treat the next call as a change even if the network type is the
     * same; cleared once consumed.
     */
    private boolean reconnectModeChanged = false;
    private WifiManager wifiManager;
    /**
     * Pending debounce timer for network callbacks on API 23+, or null.
     */
    private Timer networkHandler;

    /**
     * Milliseconds the VPN may stay in the connecting state before checkConnection acts.
     */
    private static final int CONNECTING_TIMEOUT = 30000;


    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            handleNetworkState();
        }
    }

    private VPNUNetworkStateManager() {
    }

    /**
     * Returns the shared instance, creating it on first call; init still has to be called on it.
     */
    public static VPNUNetworkStateManager getInstance() {
        if (instance == null) {
            instance = new VPNUNetworkStateManager();
        }
        return instance;
    }

    /**
     * Loads mode and trusted list from preferences and subscribes to network changes. On API 23+
     * both onAvailable and onLost only restart a 1.5 s timer, so a burst of callbacks collapses
     * into one handleNetworkState call after the events stop.
     */
    public void init(Context context, AndroidOpenVpnManager openVpnManager) {
        this.context = context;
        this.openVpnManager = openVpnManager;
        this.reconnectMode = getCurrentReconnectMode();
        this.trustedNetworksSSIDs = getCurrentTrustedNetworksList();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    startHandlingTimeout();
                }

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    startHandlingTimeout();
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        } else {
            BroadcastReceiver networkStateReceiver =  new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Runs the handler once straight away so networkState is computed at startup rather
            // than at the first broadcast.
            networkStateReceiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(networkStateReceiver, filter);
        }
    }

    /**
     * Also returns true while networkState is still null, before any state has been computed.
     */
    public boolean isConnectedToNetwork() {
        return networkState != NetworkStates.DISCONNECTED;
    }

    /**
     * Compares the new code with the previously stored one before overwriting it. Example:
     * CONNECTING to CONNECTED cancels the timer; DISABLED to CONNECTING starts it; CONNECTING to
     * CONNECTING touches neither.
     */
    public void notifyOpenVpnStatusChanged(OpenVpnStatus status) {
        Log.v(LOG_TAG, "OpenVPN status handled: " + status.toString());
        if (statusCode == OpenVpnStatus.STATE_CODE_CONNECTING &&
                status.getStatusCode() != statusCode) {
            cancelConnectionTimeout();
        }
        if (status.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTING &&
                statusCode != status.getStatusCode()) {
            startConnectingTimeout();
        }
        updateStatusCode(status.getStatusCode());
    }

    /**
     * Re-evaluates the network only while the VPN waits for a network; the flag makes
     * handleNetworkState act even if the network type is unchanged, so a parked VPN can start
     * under the new mode.
     */
    @WorkerThread
    public void notifyReconnectModeChanged(VPNUReconnectMode reconnectMode) {
        Log.v(LOG_TAG, "Reconnect mode changed: " + reconnectMode.getStringName());
        this.reconnectMode = reconnectMode;
        if (statusCode == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK) {
            reconnectModeChanged = true;
            handleNetworkState();
        }
    }

    @WorkerThread
    public void notifyTrustedNetworksListChanged() {
        Log.v(LOG_TAG, "Trusted Networks list changed: " + reconnectMode.getStringName());
        // Reloads the set from preferences and re-evaluates at once, so a newly trusted or
        // untrusted current Wi-Fi takes effect without a network change.
        trustedNetworksSSIDs = getCurrentTrustedNetworksList();
        handleNetworkState();
    }

    public static NetworkStates getNetworkState() {
        return networkState;
    }

    /**
     * True for any state other than unknown, disabled or waiting for network, so connecting and
     * connected both count as active.
     */
    private boolean isVpnInActiveMode() {
        return ((statusCode  != OpenVpnStatus.STATE_CODE_UNKNOWN) &&
                (statusCode  != OpenVpnStatus.STATE_CODE_DISABLED) &&
                (statusCode  != OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK));
    }

    /**
     * Synchronized because it is entered from timer threads, the broadcast receiver and
     * worker-thread notifications that all write networkState and reconnectModeChanged.
     */
    private synchronized void handleNetworkState() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            NetworkStates lastNetworkState = networkState;
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkState = NetworkStates.CONNECTED_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    if (isWifiProtected()) {
                        networkState = NetworkStates.CONNECTED_WIFI_PROTECTED;
                    } else {
                        networkState = NetworkStates.CONNECTED_WIFI_UNPROTECTED;
                    }
                    break;
                // Any other active type, such as Ethernet, is treated as unprotected Wi-Fi.
                default:
                        networkState = NetworkStates.CONNECTED_WIFI_UNPROTECTED;
                    break;
            }
            // Null on the first run, before any state was stored.
            if (lastNetworkState != null) { 
                Log.v(LOG_TAG, "connection: Last network state   : " + lastNetworkState.name());
            }
            Log.v(LOG_TAG, "connection: Current network state: " + networkState.name());
            boolean currentNetworkTrusted = isCurrentNetworkTrusted();
            Log.v(LOG_TAG, "Current networkTrusted: " + trustedNetworksSSIDs.toString());
            boolean acceptableConnection;
            // MOBILE accepts only mobile data; WIFI accepts anything but mobile; WIFI_UNPROTECTED
            // accepts unprotected Wi-Fi and other types; OFF accepts nothing; ALWAYS and any other
            // mode accept everything.
            switch (reconnectMode) {
                case MOBILE:
                    acceptableConnection = (networkState == NetworkStates.CONNECTED_MOBILE);
                    break;
                case WIFI:
                    acceptableConnection = (networkState != NetworkStates.CONNECTED_MOBILE);
                    break;
                case WIFI_UNPROTECTED:
                    acceptableConnection = (networkState != NetworkStates.CONNECTED_WIFI_PROTECTED
                            && networkState != NetworkStates.CONNECTED_MOBILE);
                    break;
                case OFF:
                    acceptableConnection = false;
                    break;
                case ALWAYS:
                default:
                    acceptableConnection = true;
            }

            boolean trustedNetworks = isTrustedNetworksOn();
            // On the first run the null last state differs from the new one, so this is true.
            boolean connectionChanged = lastNetworkState != networkState || reconnectModeChanged;
            // With trusted networks on, the decision runs on every call, not only on a change, so
            // the current SSID is checked again each time.
            if (connectionChanged || trustedNetworks) {
                if (reconnectModeChanged) {
                    reconnectModeChanged = false;
                }
                // Example: mode MOBILE, VPN connected, device moves to Wi-Fi: not acceptable and
                // active, so the VPN is parked as waiting and disabled; back on mobile data, the
                // waiting state plus an acceptable network enables it.
                if (!trustedNetworks) {
                    if (reconnectMode == VPNUReconnectMode.OFF) {
                        disableVPNAsync();
                    } else if (!(reconnectMode == VPNUReconnectMode.OFF || reconnectMode == VPNUReconnectMode.ALWAYS)
                            && !acceptableConnection && isVpnInActiveMode()) {
                        Log.v(LOG_TAG, "New connection don't compliments reconnect mode");
                        disableVpnWait();
                    } else if (statusCode == OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK && acceptableConnection) {
                        Log.v(LOG_TAG, "Connected to the acceptable network. Enable VPN");
                        enableVPNAsync();
                    }
                } else {
                    // Two separate checks, not an else: trusted Wi-Fi with an active VPN disables
                    // it, and an inactive VPN on an untrusted or mobile network enables it. After
                    // a disable in the first check, statusCode still reads active, so the second
                    // check does not fire in the same call.
                    if (currentNetworkTrusted && isVpnInActiveMode()) {
                        disableVPNAsync();
                    } if (!isVpnInActiveMode() && (!currentNetworkTrusted || networkState == NetworkStates.CONNECTED_MOBILE)) {
                        enableVPNAsync();
                    }
                }
            }


        } else { // Disconnected
            // With no active network only mode OFF also turns the VPN off; other modes just record
            // the disconnect.
            if (reconnectMode == VPNUReconnectMode.OFF) {
                networkState = NetworkStates.DISCONNECTED;
                disableVPNAsync();
            } else {
                networkState = NetworkStates.DISCONNECTED;
            }
        }
    }

    /**
     * Finds the saved configuration whose SSID equals the connected SSID, both compared as
     * returned without removing quotes. Wi-Fi counts as protected if it allows WPA-PSK, WPA-EAP or
     * 802.1X key management, or has a first WEP key; no matching configuration or a null list
     * gives false.
     */
    private boolean isWifiProtected() {
        WifiConfiguration conf = null;
        String SSID = wifiManager.getConnectionInfo().getSSID();
        List<WifiConfiguration> configNets = wifiManager.getConfiguredNetworks();
        if (configNets != null) {
            for (WifiConfiguration config : configNets) {
                if (config != null && config.SSID != null && config.SSID.equals(SSID)) {
                    conf = config;
                    break;
                }
            }
        }

        if (conf == null) {
            return false;
        } else {
            if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ||
                    conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                    conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ||
                    conf.wepKeys[0] != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns null if Wi-Fi is off or the supplicant state maps to anything but CONNECTED or
     * OBTAINING_IPADDR. One leading and one trailing double quote are stripped, so "Home" in
     * quotes becomes Home.
     */
    public String getCurrentWiFiName() {
        String rc = null;
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                SupplicantState supState = wifiInfo.getSupplicantState();
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supState);
                if (detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    rc = wifiInfo.getSSID().replaceAll("^\"|\"$", "");
                }
            }
        }
        return rc;
    }

    private VPNUReconnectMode getCurrentReconnectMode() {
        return VPNUReconnectMode.fromInt(KSPreferencesManager.getInstance().getIntPreference(PrefNames.MODE_PREFS_KEY));
    }

    /**
     * Copies the stored set into a new list; a missing preference gives an empty list, never null.
     */
    private ArrayList<String> getCurrentTrustedNetworksList() {
        ArrayList<String> networksSSIDs = new ArrayList<>();
        Set<String> networks = KSPreferencesManager.getInstance().getStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY);
        if (networks != null) {
            networksSSIDs.addAll(networks);
        }
        Log.d(LOG_TAG, "Loaded trusted networks: " + networksSSIDs.toString());
        return networksSSIDs;
    }

    private boolean isTrustedNetworksOn() {
        return KSPreferencesManager.getInstance().getBooleanPreference(PrefNames.TRUSTED_NETWORKS_ENABLED_KEY);
    }

    /**
     * Exact, case-sensitive match of the unquoted current SSID against the list; false when the
     * feature is off or there is no connected Wi-Fi.
     */
    private boolean isCurrentNetworkTrusted() {
        boolean result = false;
        if (isTrustedNetworksOn()) {
            String currentSSID = getCurrentWiFiName();
            if (trustedNetworksSSIDs != null && currentSSID != null) {
                result = trustedNetworksSSIDs.contains(currentSSID);
            }
        }

        return result;
    }

    /**
     * Runs on the timer thread 30 s after entering the connecting state. If a network exists, the
     * state is refreshed and the VPN is restarted with blocking disable and enable calls; if there
     * is none, the VPN is parked as waiting for network.
     */
    private void checkConnection() {
        if ((statusCode == OpenVpnStatus.STATE_CODE_CONNECTING) &&
                isConnectedToNetwork()) {
            Log.v(LOG_TAG, "connection: Connecting takes too much time. Trying to reconnect...");
            handleNetworkState();
            disableVPN();
            enableVPN();

        } else if (statusCode == OpenVpnStatus.STATE_CODE_CONNECTING &&
                networkState == NetworkStates.DISCONNECTED) {
            Log.v(LOG_TAG, "connection: No network connection. Waiting for connection");
            disableVpnWait();
        }
    }

    /**
     * Cancelling first keeps at most one connecting timer pending.
     */
    private void startConnectingTimeout() {
        cancelConnectionTimeout();
        Log.v(LOG_TAG, "connection: Start timeout");
        statusChecker = new Timer();

        try {
            statusChecker.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(LOG_TAG, "connection: Time is out");
                    checkConnection();
                }
            }, CONNECTING_TIMEOUT);

        } catch (IllegalStateException e) {
            Log.v(LOG_TAG, "Timer cancelled befor even started.");
        }
    }

    /**
     * Nulling the field makes repeat calls do nothing.
     */
    private void cancelConnectionTimeout() {
        if (statusChecker != null) {
            Log.v(LOG_TAG, "connection: Reconnect timeout detected. Cancelling");
            statusChecker.cancel();
            statusChecker.purge();
            statusChecker = null;
        }
    }


    /**
     * Each call drops the pending timer and starts a new 1500 ms one, so handleNetworkState runs
     * once after the last of several quick callbacks.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startHandlingTimeout() {
        cancelHandlingTimeout();
        Log.v(LOG_TAG, "handleNetwork: Start timeout");
        networkHandler = new Timer();
        try {
            networkHandler.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(LOG_TAG, "handleNetwork: Time is out");
                    handleNetworkState();
                }
            }, 1500);
        } catch (IllegalStateException e) {
            Log.v(LOG_TAG, "HandleNetwork timer cancelled befor even started.");
        }
    }

    private void cancelHandlingTimeout() {
        if (networkHandler != null) {
            Log.v(LOG_TAG, "handleNetwork: Timeout detected. Cancelling");
            networkHandler.cancel();
            networkHandler.purge();
            networkHandler = null;
        }
    }

    /**
     * Blocks while getService binds to the service; binder and connection errors are printed and
     * swallowed.
     */
    private void enableVPN() {
        try {
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);
            service.enableVPN();
        } catch (KSException | RemoteException e) {
            e.printStackTrace();
        }
    }

    private void disableVPN() {
        try {
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);
            service.disableVPN();
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    /**
     * getService can block until the binding completes, so the call is moved off the caller's
     * thread, which may be a receiver or the synchronized network handler.
     */
    private void disableVPNAsync() {
        Thread disablerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                disableVPN();
            }
        }, "DisablerThread");
        disablerThread.start();
    }

    /**
     * Runs on its own thread for the same reason as disableVPNAsync.
     */
    private void enableVPNAsync() {
        Thread enablerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                enableVPN();
            }
        }, "EnablerThread");
        enablerThread.start();
    }

    /**
     * Reports WAITING_FOR_NETWORK through openVpnManager before disabling; that is the state
     * handleNetworkState looks for before enabling the VPN again on an acceptable network.
     */
    private void disableVpnWait() {
        openVpnManager.updateStatus(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK));
        disableVPNAsync();
    }

    private void updateStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
