/*
 * Drives the auth screen through Host as a user would, typing into views found by id, tapping them
 * and reading titles and alerts, mostly against the local backend replacement. Most tests begin
 * with started(), move through email entry to sign-in or registration with enterEmail, and read
 * each alert with alert(), which also dismisses it. Outcomes are checked on the screen, in the
 * credentials the app keeps through Koin, and in the backend's accounts.json. A restarted backend
 * on the same port exercises the renewal of a lost session.
 */
package com.dordezo.vpnwhitelabel.scopes.auth

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProviderManager
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.Storage
import com.dordezo.vpnwhitelabel.utils.VpnStringProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Calendar
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun startShowsEmailEntry() {
        // No backend is started, so only start-up wiring and the first screen are checked.
        val host = Host().launch()
        // The app's start must have created the Koin context, the SDK configurator and the app's
        // string provider before any screen is used.
        assertNotNull(StandAloneContext.koinContext)
        assertNotNull(VPNUFacade.getInstance().vpnuConfigurator)
        assertTrue(KSStringProviderManager.getInstance().stringProvider is VpnStringProvider)
        host.until { host.view<View>("tvCopyright").isShown }
        assertTrue(host.view<View>("itEmail").isShown && host.view<View>("btnContinue").isShown)
        // The year comes from the current date, so the expected text stays right from one year to
        // the next.
        assertEquals("©${Calendar.getInstance().get(Calendar.YEAR)} Sample Company", host.text("tvCopyright"))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun fieldMarginsFollowAFractionalDensity() {
        val host = Host().launch().apply { until { view<View>("tvCopyright").isShown } }
        val email = host.view<ViewGroup>("itEmail")
        // The itEmail view is a group; its first EditText child is the field whose margin the
        // layout sets.
        val field = (0 until email.childCount).map(email::getChildAt).first { it is EditText }
        // 10 dp at 240 dpi (1.5) is 15 px.
        assertEquals(15, (field.layoutParams as ViewGroup.MarginLayoutParams).marginStart)
    }

    @Test
    fun storedCredentialsSignInAtStart() {
        val host = Host().startBackend()
        // Credentials are saved before launch, so reaching VpnActivity shows the app signed in
        // with them and no input was typed.
        koin<UserInfoRepository>().saveUserCredentials("demo@example.com", "demo1234")
        host.launch().until { host.top is VpnActivity }
    }

    @Test
    fun emailCheckLeadsToSignInOrRegistrationOrAlert() {
        val host = started()
        // A known email leads to the sign_in title.
        host.type("itEmail", "demo@example.com").tap("btnContinue").until { state(host) == R.string.sign_in }
        // Clearing the field goes back to email entry, where the keyboard's action checks it.
        host.type("itEmail", "").type("itEmail", "nobody@example.com").imeAction("itEmail")
            .until { state(host) == R.string.create_account }
        // An address without a domain suffix is rejected, and the title stays on enter_your_email.
        host.type("itEmail", "").type("itEmail", "nobody@example")
        assertEquals(string(R.string.invalid_email), host.tap("btnContinue").alert())
        assertEquals(R.string.enter_your_email, state(host))
    }

    @Test
    fun signInStoresEncryptedCredentialsOrShowsTheServersError() {
        val host = started().enterEmail("demo@example.com", R.string.sign_in)
        // An empty password is rejected before any request is sent.
        assertEquals(string(R.string.empty_password), host.tap("btnContinue").alert())
        // A wrong password shows the error the server returns, and nothing is stored.
        assertEquals(string(R.string.VPNU_ERROR_INVALID_CREDENTIALS), host.type("itPass", "demo12345").tap("btnContinue").alert())
        assertFalse(koin<UserInfoRepository>().userHasCredentials())
        host.type("itPass", "demo1234").tap("btnContinue").until { host.top is VpnActivity }
        val stored = koin<UserInfoRepository>().getUserCredentials()
        // The stored credentials read back as typed.
        assertEquals("demo@example.com" to "demo1234", stored.login to stored.password)
        // The raw stored value differs from the plain password, so it is not kept as plain text.
        assertNotEquals("demo1234", koin<Storage>().getString(Constants.USER_PASS))
    }

    @Test
    fun registrationChecksStopBeforeAnyRequestThenTheAccountIsCreated() {
        val host = started().enterEmail("new@example.com", R.string.create_account)
        // Terms stay unticked and the repeat differs until their turn: each alert is the first
        // failing check in the presenter's order.
        assertEquals(string(R.string.password_to_short), host.create("newpass", "").alert())
        // The non-ASCII ë breaks the symbol check even though the password is long enough.
        assertEquals(string(R.string.invalid_regex_symbols), host.create("nëwpass123", "").alert())
        // A leading space breaks the same check, even when the repeat matches.
        assertEquals(string(R.string.invalid_regex_symbols), host.create(" newpass123", " newpass123").alert())
        assertEquals(string(R.string.invalid_confirm), host.create("newpass123", "newpass124").alert())
        assertEquals(string(R.string.agree_terms_error), host.create("newpass123", "newpass123").alert())
        // Had any check above sent its request, the account would exist and this would meet 310.
        host.tap("cbTermsAgree").tap("btnContinue").until { host.top is VpnActivity }
        // A new account has no paid time.
        host.until { host.text("tvExpire") == "Expired" }
    }

    @Test
    fun recoveryIsRecordedOrShowsTheServersError() {
        val host = started().enterEmail("demo@example.com", R.string.sign_in)
        // The SDK records the recovery request in the backend's accounts.json. Entry 0 of that
        // file is the demo account in the copied stub data.
        assertEquals(string(R.string.recovery_pass_dialog), host.tap("btnForgotPass").alert())
        val demo = JSONArray(File(host.backendData, "accounts.json").readText()).getJSONObject(0)
        assertEquals(1, demo.getJSONArray("recovery_requests").length())
        // An unknown email gets the server's error, not the confirmation.
        assertEquals(string(R.string.S_INVALID_USERNAME_SERV), host.type("itEmail", "nobody@example.com").tap("btnForgotPass").alert())
    }

    @Test
    fun registeringAnExistingEmailShowsTheServersErrorAndKeepsTheAccount() {
        val host = started().enterEmail("new@example.com", R.string.create_account)
        // An edited (not cleared) email keeps the screen in REGISTER.
        host.type("itEmail", "demo@example.com").tap("cbTermsAgree")
        assertEquals(string(R.string.S_USER_ALREADY_EXIST), host.create("newpass123", "newpass123").alert())
        // Clearing the email field returns the screen to email entry, so the existing account's
        // sign-in still works afterwards.
        host.type("itEmail", "").enterEmail("demo@example.com", R.string.sign_in)
            .type("itPass", "demo1234").tap("btnContinue").until { host.top is VpnActivity }
    }

    @Test
    fun lostSessionIsRenewedBySigningInAgain() {
        val host = started().enterEmail("demo@example.com", R.string.sign_in)
        host.type("itPass", "demo1234").tap("btnContinue").until { host.top is VpnActivity }
        // A restarted server knows no session: it answers 503 and the SDK signs in again.
        host.backend.stop()
        // Reusing the same port keeps the stored URL setting valid. startBackend also copies the
        // stub data afresh, so the server has no sessions.
        host.startBackend(host.backend.port)
        // The blocking SDK call runs off the main thread, while until keeps the main looper
        // turning.
        val status = Executors.newSingleThreadExecutor().submit<Long> { VPNUFacade.getInstance().accountManager.status.secondsLeft }
        host.until { status.isDone }
        // A positive time left shows the call succeeded after signing in again.
        assertTrue(status.get() > 0)
        val demo = JSONArray(File(host.backendData, "accounts.json").readText()).getJSONObject(0)
        // The VPN screen's own requests may sign in again too.
        assertTrue(demo.getInt("logins") >= 1)
    }

    /**
     * Fails with a null-pointer error if the app has not started Koin.
     */
    private inline fun <reified T : Any> koin(): T = StandAloneContext.koinContext!!.get()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun started() = Host().startBackend().launch().apply { until { view<View>("tvCopyright").isShown } }

    /** The screen's state, by its title: enter_your_email, sign_in or create_account. */
    private fun state(host: Host) = listOf(R.string.enter_your_email, R.string.sign_in, R.string.create_account)
        .firstOrNull { host.text("tvContent") == string(it) }

    /**
     * Waits for the expected title, because the email check goes through the backend first.
     */
    private fun Host.enterEmail(email: String, title: Int) =
        type("itEmail", email).tap("btnContinue").until { state(this) == title }

    /**
     * Does not wait; the caller reads the result through alert() or until.
     */
    private fun Host.create(pass: String, repeat: String) = type("itPass", pass).type("itPassRepeat", repeat).tap("btnContinue")

    /** The alert's message, once it shows; its button is then pressed. */
    private fun Host.alert(): String =
        alertMessage().also { dialogButton(DialogInterface.BUTTON_POSITIVE).until { dialog == null } }
}
