/*
 * Runs account-manager calls against the backend replacement that the base class starts and signs
 * in to, each call going through host.call. The device and statistics tests first fetch a VPN
 * config with fetchConfig, because their checks expect a device to appear only after such a fetch.
 * deviceId reads the same secure setting that the device checks compare against. The async test
 * waits on the returned Future and checks that the callback got the same object.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The account manager's calls that no screen makes, against the backend replacement.
 */
public class KSDefaultAccountManagerCallsTest extends SignedInTestBase {

    private KSAccountManager accounts() {
        return facade.getAccountManager();
    }

    /** Fetches a VPN config for a region, as the configurator does, which gives this device a VPN history. */
    private void fetchConfig() throws Exception {
        // An API request for the configinfo action, with protocol and region parameters as the
        // configurator sends them.
        KSRequest request = facade.getRequestBuilder().buildAPIRequest("configinfo");
        request.putParameterObject("protocol", "openvpn-plain");
        request.putParameterObject("region", "nl");
        // The config itself is dropped; only the device history the fetch leaves on the backend
        // matters to the tests.
        host.call(() -> facade.getRequestTransport().sendRequest(request));
    }

    /**
     * The ANDROID_ID from the host app's resolver, compared below with device identifiers.
     */
    private String deviceId() {
        return Settings.Secure.getString(host.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Test
    public void userInfoIsTheSignedInAccount() throws Exception {
        KSAccountUserInfo info = host.call(() -> accounts().getUserInfo());

        assertEquals("demo@example.com", info.getUserName());
        assertEquals("Demo", info.getFirstName());
        assertTrue(info.isConfirmed());
    }

    @Test
    public void changedNameIsInTheUserInfo() throws Exception {
        assertTrue(host.call(() -> accounts().changeUserName("Ada", "Lovelace")));

        KSAccountUserInfo info = host.call(() -> accounts().getUserInfo());
        assertEquals("Ada", info.getFirstName());
        assertEquals("Lovelace", info.getLastName());
    }

    @Test
    public void devicesAreTheSignedInOnesThatFetchedAVpnConfig() throws Exception {
        // The list is empty before any config fetch, so signing in alone does not make the device
        // appear.
        assertTrue(host.call(() -> accounts().getDevices()).isEmpty());
        fetchConfig();

        List<KSAccountDevice> devices = host.call(() -> accounts().getDevices());
        assertEquals(1, devices.size());
        assertEquals(deviceId(), devices.get(0).getIdentifier());
    }

    @Test
    public void statisticsListTheDevicesVpnSessions() throws Exception {
        // Two fetches from the one device are expected to give two statistics entries, one per
        // fetch.
        fetchConfig();
        fetchConfig();
        KSAccountDevice device = host.call(() -> accounts().getDevices()).get(0);

        List<KSAccountDeviceStatistic> statistics = host.call(() -> accounts().getStatisticsForDevice(device));
        assertEquals(2, statistics.size());
        assertEquals("demo@example.com", statistics.get(0).getUsername());
        // The statistic carries the device ID in upper case, so the raw setting is upper-cased
        // before comparing.
        assertEquals(deviceId().toUpperCase(), statistics.get(0).getDeviceID());
        // Compared with the current year in UTC.
        assertEquals(LocalDate.now(ZoneOffset.UTC).getYear(), statistics.get(0).getYear());
    }

    @Test
    public void asyncFormDeliversThroughTheCallback() throws Exception {
        AtomicReference<KSAccountUserInfo> delivered = new AtomicReference<>();
        // The onException branch is empty, so a failing call leaves delivered null and the checks
        // below fail.
        Future<KSAccountUserInfo> future = accounts().getUserInfoAsync(new VPNUCallback<KSAccountUserInfo>() {
            @Override
            public void onComplete(KSAccountUserInfo result) {
                delivered.set(result);
            }

            @Override
            public void onException(Exception exception) {
            }
        });
        // Waits until the Future is done, with 15000 as the limit given to host.until, so that
        // get() below does not block.
        host.until(15000, () -> future.isDone());

        // assertSame rather than assertEquals: the callback must receive the very object that the
        // Future returns.
        assertSame(future.get(), delivered.get());
        assertEquals("demo@example.com", delivered.get().getUserName());
    }
}
