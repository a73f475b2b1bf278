/*
 * Preference keys shared by the VPN managers for the reconnect mode, the trusted-network set and
 * its on/off switch.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn;

public final class PrefNames {

    public static final String MODE_PREFS_KEY = "VPNU_LAST_RECONNECT_MODE";
    public static final String TRUSTED_NETWORKS_KEY = "TRUSTED_NETWORKS_KEY";
    public static final String TRUSTED_NETWORKS_ENABLED_KEY = "TRUSTED_NETWORKS_ENABLED_KEY";

}
