/*
 * Contract for the VPN service side: setup stores a configuration, enableVPN and disableVPN switch
 * the tunnel on and off, and protect and getVpnBuilder expose features of the platform VpnService.
 * Most broadcast action names are taken from the shared Constants singleton. Because they are not
 * compile-time constants, they are read once when this interface is initialized. The status extra
 * key is a fixed literal.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.net.VpnService;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.Constants;

public interface OpenVpnService {

    String OPEN_VPN_STATE_BROADCAST_ACTION = Constants.getInstance().OPEN_VPN_STATE_BROADCAST_ACTION;
    String OPEN_VPN_STATE_BROADCAST_STATUS_KEY = "OPEN_VPN_STATE_BROADCAST_STATUS_KEY";
    String ENABLE_VPN_CONNECTION_BROADCAST_ACTION = Constants.getInstance().ENABLE_VPN_CONNECTION_BROADCAST_ACTION;
    String DISABLE_VPN_CONNECTION_BROADCAST_ACTION = Constants.getInstance().DISABLE_VPN_CONNECTION_BROADCAST_ACTION;
    String CHECK_SERVICE_CONNECTION_BROADCAST_ACTION = Constants.getInstance().CHECK_SERVICE_CONNECTION_BROADCAST_ACTION;

    void setup(OpenVpnConfiguration configuration) throws KSException;

    void enableVPN() throws KSException;

    void disableVPN();

    boolean isVpnEnabled();

    void clearConfiguration() throws KSException;

    boolean isConfigurationSetupCompleted();

    void setReconnectMode(VPNUReconnectMode reconnectMode);

    boolean protect(int socket);

    void notifyTrustedNetworksListChanged();

    VpnService.Builder getVpnBuilder();

    OpenVpnStatus getStatus();
}
