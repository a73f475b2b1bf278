/*
 * Robolectric tests of the VPN screen for the demo and expired accounts. They cover the status
 * fields, connecting and disconnecting through the button, the expired dialog, and how the VPN
 * reacts to network changes. signIn() gives each test a fresh backend and app. standIns() counts
 * the child processes of this JVM whose command line names miniopenvpn. wifi() sets Android's
 * connectivity and Wi-Fi state and notifies every registered network callback. Most checks pair
 * the button's state with the process count, so a session is seen both on screen and as a running
 * process.
 */
package com.dordezo.vpnwhitelabel.scopes.vpn

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn.VPNUDefaultNetworkPrefsManager
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers.VPNUNetworkStateManager
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.scopes.purchase.PurchaseActivity
import com.dordezo.vpnwhitelabel.scopes.servers.ServersActivity
import com.dordezo.vpnwhitelabel.ui.VpnButton
import com.dordezo.vpnwhitelabel.ui.VpnButton.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Each call starts its own backend and app, so tests never share a session.
     */
    private fun signIn(email: String, password: String) = Host().startBackend().launch().signIn(email, password)

    private fun shown(host: Host, id: String) = host.view<View>(id).isShown

    /** The OpenVPN stand-in's processes, started by VPNUService as <filesDir>/miniopenvpn. */
    private fun standIns() = ProcessHandle.current().descendants()
        .filter { it.info().commandLine().orElse("").contains("miniopenvpn") }.count()

    @Test
    fun statusShowsRealIpTimeLeftAndSelectServerRefreshedOnResume() {
        val host = signIn("demo@example.com", "demo1234")
        host.until { host.text("tvRealIp") == "127.0.0.1" }
        // Matches text such as "30 days 0 hours left": a number, any text, then "left".
        assertTrue(host.text("tvExpire").matches(Regex("\\d+ .* left")))
        // No server has been chosen yet, so the name row shows the prompt, and the description and
        // virtual-IP rows are hidden.
        assertEquals(host.app.getString(R.string.select_server), host.text("tvName"))
        assertFalse(shown(host, "tvDescription") || shown(host, "llVirtualIp"))
        // Blanked by hand, so the wait after returning from the servers screen proves the screen
        // filled it again.
        host.view<TextView>("tvExpire").text = ""
        host.tap("rlServers").until { host.top is ServersActivity }.settle().tap("ivClose")
            .until { host.top is VpnActivity && host.text("tvExpire").isNotEmpty() }
    }

    @Test
    fun connectWithoutServerOpensServers() {
        val host = signIn("demo@example.com", "demo1234")
        // With no server chosen, the button opens the server list instead of connecting.
        host.tap("vpnButton").until { host.top is ServersActivity }
    }

    @Test
    fun connectWhenExpiredShowsExpiredDialogLeadingToPurchases() {
        val host = signIn("expired@example.com", "expired1234")
        val button = host.view<VpnButton>("vpnButton")
        // The expired account gets a dialog instead of a connection, and the button stays
        // DISCONNECTED.
        host.tap("vpnButton").until { host.dialog != null }
        assertTrue(host.screen().contains(host.app.getString(R.string.vpn_expired_dialog)))
        assertEquals(State.DISCONNECTED, button.currentState)
        host.dialogButton(DialogInterface.BUTTON_POSITIVE).until { host.top is PurchaseActivity }
    }

    @Test
    fun chosenServerConnectsAndATapDisconnects() {
        val host = signIn("demo@example.com", "demo1234")
        val button = host.view<VpnButton>("vpnButton")
        // Picking a server returns to the VPN screen, which connects to it (job 8).
        host.tap("rlServers").until { host.top is ServersActivity }.settle().item("rvServers", "Germany")
            .until(30000) { button.currentState == State.CONNECTED }
        assertEquals("Germany Frankfurt", host.text("tvName") + " " + host.text("tvDescription"))
        assertTrue(shown(host, "ivServerFlag"))
        // One running process for the connected session.
        assertEquals(1, standIns())
        // Job 10: a tap while connected disconnects, and the stand-in's process ends.
        host.tap("vpnButton").until(30000) { button.currentState == State.DISCONNECTED && standIns() == 0L }
        assertTrue(shown(host, "llRealIp") && !shown(host, "llVirtualIp"))
        // Job 9: the button connects through the service, asking the VPN permission only the first time.
        host.tap("vpnButton")
        // Checked right after the tap: the button shows CONNECTING before the session is up.
        assertEquals(State.CONNECTING, button.currentState)
        host.until(30000) { button.currentState == State.CONNECTED }
        assertTrue(shown(host, "llVirtualIp") && !shown(host, "llRealIp"))
        // After two connects, host.external holds a single entry.
        assertEquals(1, host.external.size)
        // A second tap within 1.5 s cancels the disconnect.
        host.tap("vpnButton").tap("vpnButton").settle(2000)
        assertEquals(State.CONNECTED, button.currentState)
        assertEquals(1, standIns())
        host.tap("vpnButton").until(30000) { button.currentState == State.DISCONNECTED && standIns() == 0L }
    }

    /** Joins the Wi-Fi network [ssid], or with null loses Wi-Fi to mobile data, as Android reports it. */
    private fun wifi(host: Host, ssid: String?) {
        val connectivity = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
        // TYPE_MOBILE when ssid is null and TYPE_WIFI otherwise; either way the active network is
        // reported as connected.
        val type = if (ssid == null) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(host.app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            // Losing Wi-Fi leaves an empty SSID with a DISCONNECTED supplicant. wifi(host, "Home")
            // instead reports Home with COMPLETED.
            shadowOf(it).setSSID(ssid ?: "")
            shadowOf(it).setSupplicantState(if (ssid == null) SupplicantState.DISCONNECTED else SupplicantState.COMPLETED)
        })
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        // Each callback registered at this point gets onLost when ssid is null and onAvailable
        // otherwise, with a new Wi-Fi-type network.
        connectivity.networkCallbacks.forEach { if (ssid == null) it.onLost(network) else it.onAvailable(network) }
    }

    @Test
    fun losingWifiInWifiModeWaitsForNetworkUntilTheModeOrATrustedNetworkDecides() {
        val host = signIn("demo@example.com", "demo1234")
        val button = host.view<VpnButton>("vpnButton")
        // The SDK's caller stores the reconnect mode and the trusted networks for the service.
        val prefs = VPNUDefaultNetworkPrefsManager(host.app)
        // WIFI mode is set before connecting, so the later loss of Wi-Fi is handled under it.
        host.call { prefs.setReconnectModePref(VPNUReconnectMode.WIFI) }
        // Home is joined first, so losing it later is a change from Wi-Fi to mobile data.
        wifi(host, "Home")
        host.tap("rlServers").until { host.top is ServersActivity }.settle().item("rvServers", "Germany")
            .until(30000) { button.currentState == State.CONNECTED }
        // Wi-Fi lost to mobile data: the VPN waits for a network (11), and the screen says so.
        wifi(host, null)
        // Under WIFI mode, mobile data alone does not keep the session: its process ends and a
        // dialog opens.
        host.until { host.dialog != null && standIns() == 0L }
        assertTrue(host.screen().contains(host.app.getString(R.string.no_network)))
        assertEquals(State.DISCONNECTED, button.currentState)
        // Any network will do now: it connects again.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE).call { prefs.setReconnectModePref(VPNUReconnectMode.ALWAYS) }
        host.until(30000) { button.currentState == State.CONNECTED && standIns() == 1L }
        // Back on a trusted Wi-Fi network, the VPN goes off.
        prefs.addNetworkToTrusted("Home")
        prefs.setTrustedNetworkEnabled(true)
        wifi(host, "Home")
        host.until(30000) { button.currentState == State.DISCONNECTED && standIns() == 0L }
        // With reconnection off, losing every network is noticed all the same.
        host.call { prefs.setReconnectModePref(VPNUReconnectMode.OFF) }
        val connectivity = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
        // wifi(host, null) leaves mobile data active; this instead reports no active network at
        // all.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)) }
        // isConnectedToNetwork turning false shows that the network state follows the loss even in
        // OFF mode.
        host.until { !VPNUNetworkStateManager.getInstance().isConnectedToNetwork }
    }
}
