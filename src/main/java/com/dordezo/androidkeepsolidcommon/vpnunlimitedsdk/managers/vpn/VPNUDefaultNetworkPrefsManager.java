/*
 * Keeps the reconnect mode, the set of trusted network SSIDs and the trusted-network switch in
 * KSPreferencesManager under the keys in PrefNames, and tells the remote VPN service when they
 * change. The trusted set is read and written with the multi-process set methods; the mode and the
 * switch use the plain ones. The reconnect mode is pushed to the service on the caller's thread.
 * Changes to the trusted set or the switch are announced from a new background thread. Service
 * failures are only printed; by then the preference is already saved.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUNetworkPrefsManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link VPNUNetworkPrefsManager}
 */
public class VPNUDefaultNetworkPrefsManager implements VPNUNetworkPrefsManager {

    private Context ctx;

    public VPNUDefaultNetworkPrefsManager(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setReconnectModePref(@NonNull VPNUReconnectMode reconnectMode) {
        try {
            // The mode is saved before contacting the service, so it persists even when the
            // service cannot be reached.
            KSPreferencesManager.getInstance().saveIntPreference(PrefNames.MODE_PREFS_KEY, reconnectMode.getIntVal());
            IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(ctx);
            service.setReconnectMode(reconnectMode);
        } catch (RemoteException | KSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public VPNUReconnectMode getReconnectModePref() {
        int modeInt = KSPreferencesManager.getInstance().getIntPreference(PrefNames.MODE_PREFS_KEY);
        return VPNUReconnectMode.fromInt(modeInt);
    }

    @Override
    public void setTrustedNetworkList(@NonNull List<String> trustedNetworksList) {
        // Copying into a set drops duplicates and order: ["home", "work", "home"] is stored as
        // {"home", "work"}.
        Set<String> trustedNetworks = new HashSet<>();
        trustedNetworks.addAll(trustedNetworksList);

        // Set equality ignores order, so passing the same SSIDs again causes no write and no
        // notification; when nothing is stored yet, the comparison is false and the set is saved.
        if (!trustedNetworks.equals(KSPreferencesManager.getInstance().getStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY))) {
            KSPreferencesManager.getInstance().saveStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY, trustedNetworks);

            notifyServiceTrustedNetworksChanged();
        }

    }

    @Override
    public ArrayList<String> getTrustedNetworkList() {
        // Always returns a new list, empty when nothing is stored; its order follows the set's
        // iteration, not the order the SSIDs were added in.
        ArrayList<String> result = new ArrayList<>();

        Set<String> trustedNetworks = KSPreferencesManager.getInstance().getStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY);
        if (trustedNetworks != null) {
            result.addAll(trustedNetworks);
        }

        return result;
    }

    @Override
    public void setTrustedNetworkEnabled(boolean enabled) {
        // Writes and notifies only on an actual change, so repeating the current value does not
        // contact the service.
        if (isTrustedNetworksEnabled() != enabled) {
            KSPreferencesManager.getInstance().saveBooleanPreference(PrefNames.TRUSTED_NETWORKS_ENABLED_KEY, enabled);
            notifyServiceTrustedNetworksChanged();
        }
    }

    @Override
    public boolean isNetworkTrusted(String networkSSID) {
        // Exact string match against the stored set, so SSIDs that differ only in case do not
        // match.
        return getTrustedNetworkList().contains(networkSSID);
    }

    @Override
    public boolean isTrustedNetworksEnabled() {
        return KSPreferencesManager.getInstance().getBooleanPreference(PrefNames.TRUSTED_NETWORKS_ENABLED_KEY);
    }

    @Override
    public void addNetworkToTrusted(String networkSSID) {
        // The stored set is copied into a new HashSet before the add; the service is notified even
        // when the SSID was already present.
        Set<String> trustedNetworks = new HashSet<>();

        Set<String> oldTrustedNetwork = KSPreferencesManager.getInstance().getStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY);
        if (oldTrustedNetwork != null) {
            trustedNetworks.addAll(oldTrustedNetwork);
        }

        trustedNetworks.add(networkSSID);

        KSPreferencesManager.getInstance().saveStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY, trustedNetworks);

        notifyServiceTrustedNetworksChanged();
    }

    @Override
    public void removeNetworkFromTrusted(String networkSSID) {

        Set<String> oldTrustedNetwork = KSPreferencesManager.getInstance().getStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY);
        if (oldTrustedNetwork != null) {
            oldTrustedNetwork.remove(networkSSID);
        }

        KSPreferencesManager.getInstance().saveStringSetPreferenceMultiProcess(PrefNames.TRUSTED_NETWORKS_KEY, oldTrustedNetwork);

        notifyServiceTrustedNetworksChanged();
    }


    private void notifyServiceTrustedNetworksChanged() {
        // Each change starts its own thread, so binding to the service and the IPC call run off
        // the caller's thread; several rapid changes send several separate notifications.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IRemoteVPNUService service = VPNUServiceConnection.getInstance().getService(ctx);
                    service.notifyTrustedNetworksListChanged();
                } catch (RemoteException | KSException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
