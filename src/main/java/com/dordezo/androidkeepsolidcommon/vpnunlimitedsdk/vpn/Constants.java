/*
 * Builds the action name strings used across the VPN code, each prefixed with the package name
 * that VPNUFacade reports, and serves them from one lazily created instance. VPNUFacade must be
 * able to return that package name before the first getInstance call, because the constructor
 * reads it then.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;

public class Constants {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static Constants mInstance;

    /**
     * The only string here that is not prefixed with the package name.
     */
    public final String PROCESS_NAME = "vpnuservice";

    public final String OPEN_VPN_STATE_BROADCAST_ACTION;
    public final String ENABLE_VPN_CONNECTION_BROADCAST_ACTION;
    public final String DISABLE_VPN_CONNECTION_BROADCAST_ACTION;
    public final String CHECK_SERVICE_CONNECTION_BROADCAST_ACTION;
    public final String STATUS_NOTIFICATION_ACTION;
    public final String ON_NOTIFICATION_CLICK_ACTION;
    public final String ON_START_COMMAND_BROADCAST_ACTION;
    public final String ON_DESTROYED_BROADCAST_ACTION;
    public final String TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION;
    public final String CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION;
    public final String LAUNCH_INTENT_ACTION;

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public synchronized static Constants getInstance() {
        if (mInstance == null) {
            mInstance = new Constants();
        }
        return mInstance;
    }

    private Constants() {
        // Read only once, so a package name reported later is not reflected in these strings. With
        // package "com.example.app", OPEN_VPN_STATE_BROADCAST_ACTION becomes
        // "com.example.app.OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION".
        String packageName = VPNUFacade.getInstance().getPackageName();
        OPEN_VPN_STATE_BROADCAST_ACTION = String.format("%s.OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION", packageName);
        ENABLE_VPN_CONNECTION_BROADCAST_ACTION = String.format("%s.OpenVpnService.ENABLE_VPN_CONNECTION_BROADCAST_ACTION", packageName);
        DISABLE_VPN_CONNECTION_BROADCAST_ACTION = String.format("%s.OpenVpnService.DISABLE_VPN_CONNECTION_BROADCAST_ACTION", packageName);
        CHECK_SERVICE_CONNECTION_BROADCAST_ACTION = String.format("%s.OpenVpnService.CHECK_SERVICE_CONNECTION_BROADCAST_ACTION", packageName);
        STATUS_NOTIFICATION_ACTION = String.format("%s.VPNUConfigurator.STATUS_NOTIFICATION_ACTION", packageName);
        ON_NOTIFICATION_CLICK_ACTION = String.format("%s.VPNUService.ON_NOTIFICATION_CLICK_ACTION", packageName);
        ON_START_COMMAND_BROADCAST_ACTION = String.format("%s.VPNUService.ON_START_COMMAND_BROADCAST_ACTION", packageName);
        ON_DESTROYED_BROADCAST_ACTION = String.format("%s.VPNUService.ON_DESTROYED_BROADCAST_ACTION", packageName);
        TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION = String.format("%s.VPNUService.TOGGLE_VPN_NOTIFICATION_BUTTON_ACTION", packageName);
        CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION = String.format("%s.VPNUService.CANCEL_SERVICE_NOTIFICATION_BUTTON_ACTION", packageName);
        LAUNCH_INTENT_ACTION = String.format("%s.DialogActivity.LAUNCH_INTENT_ACTION", packageName);
    }
}
