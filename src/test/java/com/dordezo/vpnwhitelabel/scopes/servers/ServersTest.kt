/*
 * Robolectric test of the server list opened from the VPN screen. It covers the list's order,
 * favorites kept in Storage, search, and picking a server, which connects the VPN screen; picking
 * another one while connected reconnects to it. rows() turns the text of screen() into section
 * titles and server names, and openServers() waits until that list has rows.
 */
package com.dordezo.vpnwhitelabel.scopes.servers

import android.app.Activity
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import com.dordezo.vpnwhitelabel.ui.VpnButton
import com.dordezo.vpnwhitelabel.ui.VpnButton.State
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.Storage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A screen 2000dp tall, so the whole list fits at once for rows() to read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ServersTest {
    /** The list's titles and server names, top to bottom. */
    private fun Host.rows() = screen().lines().filter { "tvTitle:" in it || "tvName:" in it }.map { it.substringAfter(": ") }

    private fun Host.openServers() = tap("rlServers").until { top is ServersActivity && rows().isNotEmpty() }

    @Test
    fun listsSortsSearchesAndPicksServersReconnectingTheVpnScreen() {
        val host = Host().startBackend().launch().signIn("demo@example.com", "demo1234").openServers()
        // The VPS server is dropped; optimal, streaming, usual, then by name.
        assertEquals(listOf("ALL SERVERS", "Netherlands", "Optimal", "US Streaming", "Germany", "United Kingdom"), host.rows())

        // Favorited servers move out of ALL SERVERS into a FAVORITES section at the top, and the
        // stored set holds both. Unmarking them empties the set and removes the section.
        host.item("rvServers", "United Kingdom", "cbFavorite").item("rvServers", "US Streaming", "cbFavorite")
        assertEquals(listOf("FAVORITES", "US Streaming", "United Kingdom", "ALL SERVERS", "Netherlands", "Optimal", "Germany"),
            host.until { host.rows()[0] == "FAVORITES" }.rows())
        assertEquals(2, Storage(host.app).getSet(Constants.FAVORITE_SERVERS_SET).size)
        host.item("rvServers", "US Streaming", "cbFavorite").item("rvServers", "United Kingdom", "cbFavorite")
        assertEquals("ALL SERVERS", host.until { host.rows()[0] != "FAVORITES" }.rows()[0])
        assertEquals(0, Storage(host.app).getSet(Constants.FAVORITE_SERVERS_SET).size)

        // Search matches the name or the description, in any case.
        host.tap("searchView").type("searchView", "GERM")
        assertEquals(listOf("SEARCH RESULTS", "Germany"), host.until { "Optimal" !in host.rows() }.rows())
        host.type("searchView", "london")
        assertEquals(listOf("SEARCH RESULTS", "United Kingdom"), host.until { "Germany" !in host.rows() }.rows())
        // A tap on the bar around the field while typing keeps the query.
        assertEquals(listOf("SEARCH RESULTS", "United Kingdom"), host.tap("searchView").settle().rows())

        // Kept before the pick, because the servers screen finishes and its result code is read
        // afterwards.
        val servers = host.top
        val button = { host.view<VpnButton>("vpnButton").currentState }
        // Connecting can take a while, so this wait allows up to 30000 ms.
        host.item("rvServers", "United Kingdom").until(30000) { host.top is VpnActivity && button() == State.CONNECTED }
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)
        // Picking another server while connected reconnects to it.
        host.openServers().item("rvServers", "Germany").until { host.top is VpnActivity }
        // Checked right after the second pick: the old session is going down before Germany is
        // configured.
        assertEquals(State.DISCONNECTING, button())
        host.until(30000) { button() == State.CONNECTED && VPNUFacade.getInstance().vpnuConfigurator.lastConfiguredServer?.name == "Germany" }
        // The test ends with the VPN disconnected.
        host.tap("vpnButton").until(30000) { button() == State.DISCONNECTED }
    }
}
