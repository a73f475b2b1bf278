package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dordezo.androidkeepsolidcommon.commonsdk.SignedInTestBase;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUServiceConnection;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.AndroidOpenVpnManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * VPNUService's own parts, which no screen asks for: its status notification, and the
 * VPNUStateController that forwards its statuses and watches over it. The test does the host's
 * part: the notification's buttons, the alarm clock, a killed process and a reboot.
 */
public class VPNUServiceTest extends SignedInTestBase {
    /** The statuses the SDK's caller hears. */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    /** Connects to the backend's Germany server through the SDK, as the VPN screen does. */
    private void connect() throws Exception {
        VPNUConfigurator configurator = facade.getVpnuConfigurator();
        host.call(() -> {
            configurator.prepare();
            configurator.addOnStatusChangedListener(status -> statuses.add(status.getStatusCode()));
            VPNUServer germany = facade.getServersManager().getServers().stream()
                    .filter(server -> server.getName().equals("Germany")).findFirst().get();
            configurator.setup(germany, new VPNUProtoConfig(facade.getAccountManager().getStatus().getPrefferedProtocol().get(0)));
            configurator.startVpn();
            return null;
        });
    }

    private int lastStatus() {
        return statuses.isEmpty() ? 0 : statuses.get(statuses.size() - 1);
    }

    private Notification shownNotification() {
        return shadowOf(host.getApp().getSystemService(NotificationManager.class)).getNotification(3000);
    }

    /** The service's notification as text, progress and button titles; "none" when gone. */
    private String notification() {
        Notification n = shownNotification();
        if (n == null) return "none";
        int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        List<CharSequence> buttons = new ArrayList<>();
        for (Notification.Action action : n.actions) buttons.add(action.title);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + (max > 0 ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : "") + " " + buttons;
    }

    private void press(int button) throws Exception {
        shownNotification().actions[button].actionIntent.send();
    }

    /** The OpenVPN stand-in's processes, started by VPNUService as <filesDir>/miniopenvpn. */
    private static Stream<ProcessHandle> standIns() {
        return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("miniopenvpn"));
    }

    @Test
    public void notificationShowsTheStatusAndItsButtonsDisconnectConnectAndCancel() throws Exception {
        connect();
        assertEquals("Connected to Germany Frankfurt [Disconnect, Cancel]", notification());
        press(0);
        host.until(15000, () -> notification().equals("Disabled [Connect, Cancel]") && standIns().count() == 0);
        // A press within a second of the last one is dropped, as a double tap.
        host.settle(1000);
        press(0);
        // The service posts its notification from its own threads; another thread watches it, as a
        // short state may pass while the main looper is busy (an earlier run's button spinning).
        assertEquals("Connecting 20/100 [Disconnect, Cancel]", host.call(() -> {
            String shown;
            while (!(shown = notification()).contains("/100")) Thread.sleep(5);
            return shown;
        }));
        host.until(15000, () -> notification().startsWith("Connected to") && standIns().count() == 1);
        host.settle(1000);
        // Cancel stops the VPN and the service, whose notification goes; the caller hears DISABLED.
        press(1);
        host.until(15000, () -> notification().equals("none") && standIns().count() == 0 && lastStatus() == 1);
        assertFalse(VPNUServiceConnection.getInstance().isServiceRunning(host.getApp()));
    }

    @Test
    public void stateControllerForwardsNewStatusesAndItsWatchdogBringsTheVpnBackAfterAReboot() throws Exception {
        AlarmManager alarms = host.getApp().getSystemService(AlarmManager.class);
        connect();
        // The service reports connecting (2) more than once; the caller hears each status once.
        assertTrue(shadowOf(host.getApp()).getBroadcastIntents().stream().filter(intent -> OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION
                .equals(intent.getAction()) && intent.getIntExtra(OpenVpnService.OPEN_VPN_STATE_BROADCAST_STATUS_KEY, 0) == 2).count() > 1);
        assertEquals(List.of(2, 3, 4, 5, 6, 7), statuses);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // A reboot: the service's process dies with its OpenVPN process, reporting nothing more,
        // and the alarms are gone. Booted, the watchdog is armed again.
        AndroidOpenVpnManager.getInstance().setStatusChangedListener(null);
        AndroidOpenVpnManager.getInstance().setThreadListener(null);
        standIns().forEach(ProcessHandle::destroy);
        host.kill(VPNUService.class.getName());
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        host.getApp().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.until(15000, () -> shadowOf(alarms).getScheduledAlarms().size() == 1 && standIns().count() == 0);
        // The alarm finds no service: it starts again and reconnects the enabled configuration.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        host.until(30000, () -> lastStatus() == 7 && standIns().count() == 1);
        // Disconnected, the watchdog stops, and a reboot does not arm it.
        host.call(() -> {
            facade.getVpnuConfigurator().stopVpn();
            return null;
        });
        host.getApp().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle(500);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearingTheConfigurationWhileConnectedStopsTheVpn() throws Exception {
        connect();
        host.call(() -> {
            facade.getVpnuConfigurator().clearLastConfiguration();
            return null;
        });
        host.until(15000, () -> standIns().count() == 0 && lastStatus() == 1);
    }

    @Test
    public void aServiceStoppedWhileConnectedKeepsItsWatchdog() throws Exception {
        AlarmManager alarms = host.getApp().getSystemService(AlarmManager.class);
        connect();
        // The service is destroyed with its VPN still enabled: the watchdog stays to bring it back.
        host.call(() -> {
            VPNUServiceConnection.getInstance().stopService(host.getApp());
            return null;
        });
        assertFalse(VPNUServiceConnection.getInstance().isServiceRunning(host.getApp()));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The next client starts it again, and it restores the still enabled connection.
        int heard = statuses.size();
        host.call(() -> VPNUServiceConnection.getInstance().getService(host.getApp()));
        host.until(15000, () -> statuses.subList(heard, statuses.size()).contains(7) && standIns().count() == 1);
        host.call(() -> {
            facade.getVpnuConfigurator().stopVpn();
            return null;
        });
        host.until(15000, () -> standIns().count() == 0 && shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aServiceNotStartedTakesItsClientsCallsAndItsStop() throws Exception {
        // A bound client's calls before any start command has set the service up.
        IRemoteVPNUService service = IRemoteVPNUService.Stub.asInterface(Robolectric.buildService(VPNUService.class).create().get().onBind(new Intent()));
        service.setReconnectMode(VPNUReconnectMode.WIFI);
        service.notifyTrustedNetworksListChanged();
        // A stop asked of a service that is not running returns.
        host.call(() -> {
            VPNUService.stopService(host.getApp());
            return null;
        });
    }
}
