/*
 * Contract for the object that starts OpenVPN for a service with a configuration, stops it, and
 * keeps and reports its status to registered listeners.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

public interface OpenVpnManager {

    void start(OpenVpnService service, OpenVpnServiceConfiguration configuration) throws KSException;

    void stop();

    OpenVpnStatus getStatus();

    void updateStatus(OpenVpnStatus status);

    void setThreadListener(OpenVpnThreadListener listener);

    void setStatusChangedListener(OpenVpnStatusChangedListener listener);
}
