/*
 * Stores how the VPN reconnects and which networks, by SSID, count as trusted, with a switch that
 * turns the trusted list on or off.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn;

import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The reconnect mode and the trusted networks, stored and passed on to the VPN service.
 */
public interface VPNUNetworkPrefsManager
{
    void setReconnectModePref(@NonNull VPNUReconnectMode reconnectMode);

    VPNUReconnectMode getReconnectModePref();

    void setTrustedNetworkList(@NonNull List<String> trustedNetworksList);

    ArrayList<String> getTrustedNetworkList();

    void setTrustedNetworkEnabled(boolean enabled);

    /**
     * Answers by SSID alone; isTrustedNetworksEnabled separately says whether the list applies at
     * all.
     */
    boolean isNetworkTrusted(String networkSSID);

    boolean isTrustedNetworksEnabled();

    void addNetworkToTrusted(String networkSSID);

    void removeNetworkFromTrusted(String networkSSID);
}
