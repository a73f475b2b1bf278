/*
 * Robolectric tests of the change-password screen, opened from settings for the demo account.
 * save() fills the old, new and repeat fields and taps Save. alert() returns the alert's text and
 * closes the alert, which lets the next save run on the same screen. One test changes the password
 * and checks signing in with the old and new passwords. The other goes through invalid entries
 * that must be refused while the stored password stays the same.
 */
package com.dordezo.vpnwhitelabel.scopes.settings.password

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import com.dordezo.androidkeepsolidcommon.R as SdkR
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.scopes.auth.AuthActivity
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsActivity
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.utils.Storage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangePassTest {
    private val host = Host().startBackend().launch().signIn("demo@example.com", "demo1234").apply {
        // Settled: the screen reads the stored password in the background before it checks one.
        tap("ivSettings").until { top is SettingsActivity }.tap("llChangePass").until { top is ChangePassActivity }.settle()
    }

    private fun save(old: String, new: String, repeat: String) =
        host.type("itPassOld", old).type("itPass", new).type("itPassRepeat", repeat).tap("btnSave")

    /** The alert's message, after which the alert is closed. */
    private fun alert() = host.alertMessage().also { host.dialogButton(DialogInterface.BUTTON_POSITIVE).settle() }

    @Test
    fun changesThePasswordOnTheBackendThenSignsInWithIt() {
        // Held before saving, because the screen finishes on success and its result code is read
        // afterwards.
        val screen = host.top
        save("demo1234", "new pass1", "new pass1").until { host.top is AuthActivity }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // By the time the auth screen opens, the stored credentials already hold the new password.
        assertEquals("new pass1", UserInfoRepository(Storage(host.app)).getUserCredentials().password)
        // The auth screen signs in with the stored new password; after logging out the old one fails.
        host.until { host.top is VpnActivity }.tap("ivSettings").until { host.top is SettingsActivity }
            .tap("ivLogout").dialogButton(DialogInterface.BUTTON_POSITIVE).until { host.top is AuthActivity }
            .tap("btnContinue").until { host.view<View>("itPass").isShown }.type("itPass", "demo1234").tap("btnContinue")
        // After logout, signing in with the old password gives the SDK's invalid-credentials text.
        assertEquals(host.app.getString(SdkR.string.VPNU_ERROR_INVALID_CREDENTIALS), alert())
        // Still on the sign-in form: the new password signs in.
        host.type("itPass", "new pass1").tap("btnContinue").until { host.top is VpnActivity }
    }

    @Test
    fun localChecksStopBeforeTheBackend() {
        // Each row gives the three entries for save() and the message it must produce. The rows
        // are: an empty old password, a wrong current one, a 7-character new one (short12; the
        // 9-character newpass12 passes this check), a trailing space, a non-ASCII ë, and a repeat
        // that differs.
        for ((entries, message) in listOf(
            listOf("", "newpass12", "newpass12") to R.string.empty_password,
            listOf("demo12345", "newpass12", "newpass12") to R.string.wrong_current_pass,
            listOf("demo1234", "short12", "short12") to R.string.password_to_short,
            listOf("demo1234", "newpass12 ", "newpass12 ") to R.string.invalid_regex_symbols,
            listOf("demo1234", "nëwpass12", "nëwpass12") to R.string.invalid_regex_symbols,
            listOf("demo1234", "newpass12", "newpass13") to R.string.invalid_confirm)) {
            save(entries[0], entries[1], entries[2])
            // entries.toString() names the failing row in the assertion message.
            assertEquals(entries.toString(), host.app.getString(message), alert())
        }
        // After all six refusals the stored password is still the original one.
        assertEquals("demo1234", UserInfoRepository(Storage(host.app)).getUserCredentials().password)
    }
}
