/*
 * Configures a VPN connection to a chosen server, from protocol settings or from raw JSON
 * overrides, then starts and stops it and reports its status to listeners.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn;

import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.Constants;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;

import org.json.JSONObject;

/**
 * Configures, starts and stops the VPN service and relays its status. The actions carry the host
 * app's package name (see Constants), so they are read once VPNUFacade is prepared.
 */
public interface VPNUConfigurator
{
    /**
     * Java initializes these fields when one of them is first read, which fixes both values for
     * the whole process. A read before Constants holds the package name keeps whatever Constants
     * held at that moment.
     */
    String STATUS_NOTIFICATION_ACTION = Constants.getInstance().STATUS_NOTIFICATION_ACTION;
    String ON_NOTIFICATION_CLICK_ACTION = Constants.getInstance().ON_NOTIFICATION_CLICK_ACTION;

    void prepare() throws KSException;

    void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig) throws KSException;

    void setup(@NonNull VPNUServer server, JSONObject overrideSettings) throws KSException;

    void setup(@NonNull VPNUServer server, VPNUProtoConfig protoConfig, boolean autoConnect) throws KSException;

    void startVpn() throws KSException;

    void stopVpn() throws KSException;

    OpenVpnStatus getVpnStatus() throws KSException;

    VPNUServer getLastConfiguredServer();

    void clearLastConfiguration();

    void setLogDirectory(String directoryName);

    void onFinish();

    void onLogout();

    void addOnStatusChangedListener(OpenVpnStatusChangedListener statusListener);

    void removeOnStatusChangedListener(OpenVpnStatusChangedListener statusListener);
}
