package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

/**
 * Told when the OpenVPN process or management thread fails, and once when it has finished.
 */
public interface OpenVpnThreadListener {

    void onError(Exception e);

    void onFinished();
}
