/*
 * Callback that receives an OpenVpnStatus when the connection state changes.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

public interface OpenVpnStatusChangedListener {

    void onStatusChanged(OpenVpnStatus status);
}
