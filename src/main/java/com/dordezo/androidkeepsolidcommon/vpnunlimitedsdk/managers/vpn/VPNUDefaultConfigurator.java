/*
 * Process-wide singleton that turns a chosen VPNUServer into an OpenVpnConfiguration through
 * VPNUConfigurationManager and hands it to the remote VPN service obtained from
 * VPNUServiceConnection. It then starts, stops, queries or clears that service. init must run
 * first, because context and configurationManager are set only there. prepare registers a receiver
 * that passes status broadcasts to the registered listeners, and onFinish unregisters it. Both
 * setup paths refuse to overlap through configurationInProgress, and they save the chosen server
 * as JSON in preferences so getLastConfiguredServer can rebuild it. Non-success integer replies
 * from the service become a KSException with a readable message.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUConfigurationManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNURemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of {@link VPNUConfigurator}
 */
public class VPNUDefaultConfigurator implements VPNUConfigurator {

    /**
     * Created lazily by getInstance under the class lock; it stays unusable until init supplies a
     * context and transport.
     */
    private static VPNUDefaultConfigurator mInstance = null;
    private static final String LOG_TAG = VPNUDefaultConfigurator.class.getSimpleName();

    private static final String LAST_SERVER_PREF = "LAST_SERVER_PREF";

    private Context context;
    private VPNUConfigurationManager configurationManager;

    /**
     * Listeners are notified in the order they were added; the same listener added twice is called
     * twice per broadcast.
     */
    private List<OpenVpnStatusChangedListener> statusListeners = new ArrayList<>();
    private OpenVpnStatus status;

    /**
     * True only while a setup call is running; a second setup in that window fails with
     * VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED, and each setup clears it in finally so any exit
     * resets it.
     */
    private boolean configurationInProgress;

    private VPNUDefaultConfigurator() {}

    /**
     * Calling init again replaces the configuration manager and resets the in-progress flag,
     * dropping any configurations the old manager held.
     */
    public void init(Context context, KSTransport transport) {
        this.context = context;
        this.configurationManager = new VPNUConfigurationManager(transport);
        configurationInProgress = false;
    }

    /**
     * Synchronized so two threads racing on the first call cannot create two instances.
     */
    public static synchronized VPNUDefaultConfigurator getInstance() {
        if (mInstance  == null) {
            mInstance  = new VPNUDefaultConfigurator();
        }
        return mInstance ;
    }

    private BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with a null or empty action are ignored before the equals call, which
            // would otherwise dereference null.
            if (TextUtils.isEmpty(action)){
                return;
            }

            if (action.equals(VPNUConfigurator.STATUS_NOTIFICATION_ACTION)) {
                Log.v(LOG_TAG, "Open vpn status report received");
                // A broadcast without the "STATUS_KEY" extra is reported as STATE_CODE_UNKNOWN
                // rather than dropped.
                int statusInt = intent.getIntExtra("STATUS_KEY", OpenVpnStatus.STATE_CODE_UNKNOWN);
                // One OpenVpnStatus object is built per broadcast and the same instance is passed
                // to every listener.
                OpenVpnStatus status = new OpenVpnStatus(statusInt);
                for (OpenVpnStatusChangedListener statusListener : statusListeners) {
                    Log.v(LOG_TAG, "send report " + status.toString());
                    statusListener.onStatusChanged(status);
                }
            }
        }
    };


    @Override
    public void prepare() throws KSException {
        // The status query runs first and also binds the service; if it throws, the receiver is
        // never registered, and a later onFinish hits IllegalArgumentException, which it catches.
        status = getVpnStatus();
        context.registerReceiver(statusChangedReceiver, new IntentFilter(VPNUConfigurator.STATUS_NOTIFICATION_ACTION));
    }

    @Override
    public void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig) throws KSException {
        // Same as the three-argument setup with autoConnect false.
        setup(server, protoConfig, false);

    }

    @Override
    public void setup(@NonNull VPNUServer server, JSONObject overrideSettings) throws KSException {
        // Explicit check because @NonNull is not enforced at runtime; a null server is rejected
        // before the in-progress flag is touched.
        if (server == null) {
            String errorMessage = "server should not be null!";
            Log.e(LOG_TAG, errorMessage);
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, errorMessage));
        }

        if (configurationInProgress) {
            String errorMessage = "Can not start VPN service configuration while configuration in progress!";
            int errorCode = KSResponse.VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        }

        try {
            configurationInProgress = true;

            OpenVpnConfiguration config = configurationManager.getConfigurationFromLite(server, overrideSettings);

            // The server is saved before the service is set up, so after a failed service setup
            // getLastConfiguredServer still returns this server.
            saveLastConnectedServer(server);

            Log.v(LOG_TAG, "preparing service...");
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);

            Log.v(LOG_TAG, "setting up service...");
            int serviceReply = service.setup(config);

            // Cleared before the reply is checked, so the flag is already false when the exception
            // for a failed reply is thrown; finally clears it again on every other exit.
            configurationInProgress = false;

            if (serviceReply != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse unsuccessfulResponse = getUnsuccessfulServiceResponse(serviceReply);
                throw new KSException(unsuccessfulResponse);
            } else {
                Log.v(LOG_TAG, "setup finished!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();

            String errorMessage = "Unknown error while communicating with service!";
            int errorCode = KSResponse.KS_ERROR_UNKNOWN;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        } finally {
            configurationInProgress = false;
        }
    }

    @Override
    public void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig, boolean autoConnect) throws KSException {
        if (server == null) {
            String errorMessage = "server should not be null!";
            Log.e(LOG_TAG, errorMessage);
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, errorMessage));
        }

        if (configurationInProgress) {
            String errorMessage = "Can not start VPN service configuration while configuration in progress!";
            int errorCode = KSResponse.VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        }

        try {
            configurationInProgress = true;

            Log.v(LOG_TAG, "setup " + server.getName() + " with protocol " + protoConfig.toString());
            Log.v(LOG_TAG, "loading configuration with protocol " + protoConfig.toString() + "...");

            // autoConnect is passed only to the configuration manager; this method never starts
            // the VPN itself, and startVpn must be called afterwards.
            OpenVpnConfiguration config = configurationManager.getConfiguration(server, protoConfig, autoConnect);

            saveLastConnectedServer(server);

            Log.v(LOG_TAG, "preparing service...");
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);

            Log.v(LOG_TAG, "setting up service...");
            int serviceReply = service.setup(config);

            configurationInProgress = false;

            if (serviceReply != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse unsuccessfulResponse = getUnsuccessfulServiceResponse(serviceReply);
                throw new KSException(unsuccessfulResponse);
            } else {
                Log.v(LOG_TAG, "setup finished!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();

            String errorMessage = "Unknown error while communicating with service!";
            int errorCode = KSResponse.KS_ERROR_UNKNOWN;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        } finally {
            configurationInProgress = false;
        }
    }

    @Override
    public void startVpn() throws KSException {
        Log.v(LOG_TAG, "startVpn");
        try {
            Log.v(LOG_TAG, "preparing service...");
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);

            Log.v(LOG_TAG, "enabling vpn...");
            // A service that has not been set up answers VPNU_SERVICE_NOT_CONFIGURED, which
            // getUnsuccessfulServiceResponse turns into a message asking for setup first.
            int serviceReply = service.enableVPN();

            if (serviceReply != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse unsuccessfulResponse = getUnsuccessfulServiceResponse(serviceReply);
                throw new KSException(unsuccessfulResponse);
            } else {
                Log.v(LOG_TAG, "vpn is enabled!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();

            String errorMessage = "Unknown error while communicating with service!";
            int errorCode = KSResponse.KS_ERROR_UNKNOWN;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        }
    }

    @Override
    public void stopVpn() throws KSException {
        Log.v(LOG_TAG, "stopVpn");

        Log.v(LOG_TAG, "preparing service...");
        // Unlike startVpn, the service is fetched outside the try block; only RemoteException from
        // disableVPN reaches the catch, and a KSException from getService propagates as is.
        IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);

        try {
            Log.v(LOG_TAG, "disabling vpn...");
            int serviceReplyCode = service.disableVPN();

            if (serviceReplyCode != KSResponse.KS_SERVICE_OPERATION_SUCCESSFUL) {
                KSResponse response = getUnsuccessfulServiceResponse(serviceReplyCode);
                throw new KSException(response);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // A VPNURemoteException carries the service's own response, which is rethrown as is;
            // any other RemoteException gets a generic KS_ERROR_UNKNOWN response.
            KSResponse response = e instanceof VPNURemoteException ?
                    ((VPNURemoteException) e).getResponse() :
                    new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN, "Unknown error while communicating with service");
            throw new KSException(response);
        }

        Log.v(LOG_TAG, "vpn is disabled!");

    }

    @Override
    public OpenVpnStatus getVpnStatus() throws KSException {
        IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(context);

        int status;
        try {
            status = service.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();

            String errorMessage = "Unknown error while communicating with service!";
            int errorCode = KSResponse.KS_ERROR_UNKNOWN;
            throw new KSException(new KSDefaultResponse(errorCode, errorMessage));
        }

        // The raw integer from the service is wrapped without validation; interpreting the code is
        // left to OpenVpnStatus.
        return new OpenVpnStatus(status);
    }

    @Override
    public VPNUServer getLastConfiguredServer() {
        // Returns null when no server was saved or when the stored JSON cannot be parsed into a
        // VPNUServer.
        return getLastConnectedServer();
    }

    @Override
    public void clearLastConfiguration() {
        // The saved server and the local configurations are cleared first, so they are gone even
        // if the service call below fails; that failure is only printed.
        KSPreferencesManager.getInstance().clearPreference(LAST_SERVER_PREF);
        configurationManager.clearConfigurations();

        try {
            VPNUServiceConnection.getInstance().getService(context).clearConfiguration();
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogDirectory(String directoryName) {
        configurationManager.setLogDirectory(directoryName);
    }

    @Override
    public void onFinish() {
        try {
            // If closing the connection throws KSException, unregisterReceiver is skipped;
            // IllegalArgumentException is what Android throws when the receiver is not registered,
            // such as after a second onFinish.
            VPNUServiceConnection.getInstance().onCloseConnection(context);
            context.unregisterReceiver(statusChangedReceiver);

        } catch (KSException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLogout() {
        try {
            // Clears saved and service-side configuration before stopping the service;
            // clearLastConfiguration swallows its own service errors, so stopService still runs.
            clearLastConfiguration();
            VPNUServiceConnection.getInstance().stopService(context);
        } catch (KSException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addOnStatusChangedListener(OpenVpnStatusChangedListener statusListener) {
        statusListeners.add(statusListener);
    }

    @Override
    public void removeOnStatusChangedListener(OpenVpnStatusChangedListener statusListener) {
        statusListeners.remove(statusListener);
    }

    @NonNull
    private KSResponse getUnsuccessfulServiceResponse(int serviceReplyCode) {
        KSResponse response = new KSDefaultResponse(serviceReplyCode, null);

        String responseMessage;
        switch (serviceReplyCode) {
            case KSResponse.VPNU_SERVICE_NOT_CONFIGURED:
                responseMessage = "You should setup with valid configuration first!";
                break;
            case KSResponse.VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION:
                responseMessage = "User refused to grant permission!";
                response.setResponseMessage(responseMessage);
                break;
            case KSResponse.VPNU_SERVICE_CAN_NOT_START_VPN:
                responseMessage = "Vpn service was not started due to internal exception!";
                break;
            case KSResponse.VPNU_SERVICE_TUN_ERROR:
                responseMessage = "Can not open TUN interface! Please, restart your device!";
                break;
            case KSResponse.VPNU_SERVICE_PROXY_AUTH_ERROR:
                responseMessage = "Proxy authorization failed!";
                break;
            case KSResponse.VPNU_SERVICE_EXECUTABLE_LINK_ERROR:
                responseMessage = "Vpn service was not started due to internal exception!";
                break;
            case KSResponse.VPNU_SERVICE_WISE2_TUNNEL_NOT_STARTED:
                responseMessage = "Can't start wise secured tunnel!";
                break;
            default:
                responseMessage = "Internal error while processing service operation!";
                break;
        }

        Log.e(LOG_TAG, "Unsuccessful service response " + responseMessage);

        response.setResponseMessage(responseMessage);

        return response;
    }

    /**
     * A serialization failure is logged and swallowed, so setup continues without a saved last
     * server.
     */
    private void saveLastConnectedServer(VPNUServer server) {
        Log.v(LOG_TAG, "saveLastConnectedServer");

        try {
            KSPreferencesManager.getInstance().saveJSONPreference(LAST_SERVER_PREF, server.toJSON());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException while saving last server!" + e.getMessage());
            e.printStackTrace();
        }
    }

    private VPNUServer getLastConnectedServer() {
        Log.v(LOG_TAG, "getLastConnectedServer");

        VPNUServer server = null;
        try {
            // Reads back the JSON that saveLastConnectedServer stored under LAST_SERVER_PREF; a
            // null value means nothing has been saved or it was cleared.
            JSONObject serverJson = KSPreferencesManager.getInstance().getJSONPreference(LAST_SERVER_PREF);
            Log.v(LOG_TAG, "serverJson " + serverJson);
            if (serverJson != null){
                server = new VPNUServer(serverJson);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException while loading last server! " + e.getMessage());
            e.printStackTrace();
        }

        return server;
    }
}
