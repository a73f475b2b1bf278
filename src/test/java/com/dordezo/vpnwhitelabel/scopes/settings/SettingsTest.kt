/*
 * Robolectric tests of the settings screen for the signed-in demo account. They cover the account
 * shown, the support mail and store link it starts, and logging out. supportMail() taps Support,
 * waits for the sendto intent in host.external and returns its decoded mailto URI, which the tests
 * search for the account and VPN lines. The second test first connects to a server it marks as a
 * favorite. The mail should then name that server, and logout must stop the VPN while keeping the
 * login and the favorite.
 */
package com.dordezo.vpnwhitelabel.scopes.settings

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.scopes.auth.AuthActivity
import com.dordezo.vpnwhitelabel.scopes.servers.ServersActivity
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.ui.InputTextView
import com.dordezo.vpnwhitelabel.ui.VpnButton
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Built anew for each test, so each test starts signed in with its own backend.
     */
    private val host = Host().startBackend().launch().signIn("demo@example.com", "demo1234")

    /**
     * The wait also covers tvEmail, which the tests read right away.
     */
    private fun openSettings() = host.tap("ivSettings").until { host.top is SettingsActivity && host.text("tvEmail").isNotEmpty() }

    /** The mail that Support starts, decoded. */
    private fun supportMail(): String {
        // lastOrNull keeps the condition false while nothing has been started yet.
        host.tap("llSupport").until { host.external.lastOrNull()?.action == Intent.ACTION_SENDTO }
        // Uri.decode turns escapes such as %0A back into newlines, which the tests match as \n.
        return Uri.decode(host.external.last().data.toString())
    }

    @Test
    fun showsTheAccountAndStartsSupportMailAndStoreLink() {
        // Read on the VPN screen first, to check that settings shows the same expiry.
        val expire = host.text("tvExpire")
        openSettings()
        assertEquals("demo@example.com", host.text("tvEmail"))
        assertEquals(expire, host.text("tvExpire"))
        val mail = supportMail()
        assertTrue(mail, mail.startsWith("mailto:support@sample-service.example?") && "Account: demo@example.com\n" in mail)
        // Not connected, so the mail has no VPN Server line.
        assertFalse(mail, "VPN Server" in mail)
        host.tap("llRateUs").until { host.external.last().action == Intent.ACTION_VIEW }
        assertEquals("https://play.google.com/store/apps/details?id=com.example.vpnapp", host.external.last().data.toString())
        // With no mail app the screen shows its alert.
        shadowOf(host.app).checkActivities(true)
        assertEquals(host.app.getString(R.string.no_email_app_error), host.tap("llSupport").alertMessage())
    }

    @Test
    fun whileConnectedSupportMailNamesTheVpnThenLogOutStopsItKeepingLoginAndFavourites() {
        // Germany is also made a favorite, so the logout checks can show that favorites survive.
        host.tap("rlServers").until { host.top is ServersActivity && "Germany" in host.screen() }
            .item("rvServers", "Germany", "cbFavorite").until { "FAVORITES" in host.screen() }.item("rvServers", "Germany")
            .until(30000) { host.top is VpnActivity && host.view<VpnButton>("vpnButton").currentState == VpnButton.State.CONNECTED }
            // The account status names the server once it is read after the session began: on
            // return to the VPN screen if the VPN request was first, else by the refresh after connecting.
            .until { StandAloneContext.koinContext!!.get<VpnSdkRepository>().accountStatus.vpnRegionDescription == "Frankfurt" }
        openSettings()
        // Now connected, the mail ends with the VPN address and the server's description.
        assertTrue(supportMail().endsWith("\nVPN IP Address: 127.0.0.1\nVPN Server: Frankfurt"))

        // The negative button cancels the logout and leaves settings on top.
        host.tap("ivLogout").dialogButton(DialogInterface.BUTTON_NEGATIVE).settle()
        assertTrue(host.top is SettingsActivity)
        host.tap("ivLogout").dialogButton(DialogInterface.BUTTON_POSITIVE)
            .until { host.top is AuthActivity && host.view<View>("tvCopyright").isShown }
        // The email stays in the sign-in field and in storage, and the one favorite (Germany) is
        // kept. The credentials and the salt are cleared.
        assertEquals("demo@example.com", host.view<InputTextView>("itEmail").getText())
        val storage = Storage(host.app)
        assertEquals("demo@example.com", storage.getString(Constants.USER_LOGIN))
        assertEquals(1, storage.getSet(Constants.FAVORITE_SERVERS_SET).size)
        assertFalse(UserInfoRepository(storage).userHasCredentials())
        assertEquals("", storage.getString(Constants.SALT))
        // The VPN is stopped with its service, and the last server forgotten.
        host.until(30000) { host.app.getSystemService(ActivityManager::class.java).getRunningServices(9).isEmpty() }
        assertNull(VPNUFacade.getInstance().vpnuConfigurator.lastConfiguredServer)
    }
}
