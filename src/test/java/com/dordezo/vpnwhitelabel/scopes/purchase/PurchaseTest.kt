/*
 * Robolectric tests of the purchase screen, opened from the VPN screen with an expired account.
 * They check the plans' order and savings figures, a store that buys nothing, and a paid purchase
 * that extends the account only once. BillingClient.purchaseForTests is a static hook that all
 * tests share: null makes the store buy nothing, and a lambda turns a product id into a Purchase.
 * For that reason it is reset after each test.
 */
package com.dordezo.vpnwhitelabel.scopes.purchase

import android.content.DialogInterface
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import com.dordezo.vpnwhitelabel.sdk.PurchaseManager
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.KoinContext
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own backend and app.
     */
    private val host = Host().startBackend().launch()

    @After
    fun storeUnpaid() {
        BillingClient.purchaseForTests = null
    }

    /** Signs in with the expired account and opens the purchase screen from the VPN screen. */
    private fun openPurchases() {
        // The list holds 4 rows once it has loaded: the three plans and the description row
        // (tvContent).
        host.signIn("expired@example.com", "expired1234").tap("rlPurchase").until { host.top is PurchaseActivity && host.view<ViewGroup>("rvPurchases").childCount == 4 }
    }

    @Test
    fun plansSortedByCostWithSavingsAndUnpaidStoreBuysNothing() {
        openPurchases()
        assertTrue(host.screen(), host.screen().contains("  tvName: VPN, 1 month\n  tvName: VPN, 1 year\n" +
            "  tvName: All apps, 1 year\n  tvContent: ${host.app.getString(R.string.purchase_description)}\n"))
        // Against the cheapest non-suite plan (9.99 for 30 days); suites get -1.
        var savings: List<Pair<String, Int>>? = null
        (StandAloneContext.koinContext as KoinContext).get<PurchaseManager>().loadPurchasesAsync()
            .subscribeOn(Schedulers.io()).subscribe { plans -> savings = plans.map { it.identifier to it.savePercents } }
        // The subscriber runs on an io-scheduler thread, so the test waits for it to set savings
        // before comparing.
        host.until { savings != null }
        assertEquals(listOf("vpn_1_year" to 51, "suite_1_year" to -1, "vpn_1_month" to 0), savings)

        // With no purchase hook, the tap opens no dialog, and after closing the screen the account
        // still reads Expired.
        host.item("rvPurchases", "VPN, 1 year").settle()
        assertNull(host.dialog)
        host.tap("ivClose").until { host.top is VpnActivity }.settle()
        assertEquals("Expired", host.text("tvExpire"))
    }

    @Test
    fun paidPurchaseExtendsAccountOnceAndReusedReceiptIsRejected() {
        // Every buy returns the same orderId GPA.1. The second buy therefore resends a receipt
        // that is already used, and it is expected to fail with code 343.
        BillingClient.purchaseForTests = { sku ->
            Purchase(JSONObject().put("productId", sku).put("orderId", "GPA.1").put("purchaseToken", "token").toString(), "signature")
        }
        openPurchases()
        host.item("rvPurchases", "VPN, 1 month")
        assertEquals(host.app.getString(R.string.purchase_success), host.alertMessage())
        host.dialogButton(DialogInterface.BUTTON_POSITIVE).item("rvPurchases", "VPN, 1 month")
        assertEquals("The purchase could not be verified (code 343).", host.alertMessage())
        // The account had expired, so the extension counts from the purchase time. The wait ends
        // once tvExpire no longer reads Expired.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE).tap("ivClose")
            .until { host.top is VpnActivity && host.text("tvExpire") != "Expired" }
        // One plan period (30 days) from the purchase, read a moment later: extended once.
        assertTrue(host.text("tvExpire") in setOf("30 days 0 hours left", "29 days 23 hours left"))
    }
}
