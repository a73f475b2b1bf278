/*
 * Wraps Google Play Billing for subscriptions, along with the server side of purchases. The
 * billing client is built with this object as its purchase listener and is connected in init.
 * showBuyDialog stores the caller's listener and starts the flow; onPurchasesUpdated then
 * validates each returned purchase through the facade on the io scheduler and reports back on the
 * main thread. Separately, it looks up a SKU's price and loads the plan list from the server,
 * marking each plan with its daily saving against the cheapest single plan. showBuyDialog must run
 * before any purchase update arrives, since purchaseListener is lateinit.
 */
package com.dordezo.vpnwhitelabel.sdk

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import org.json.JSONObject

class PurchaseManager(val context: Context) : PurchasesUpdatedListener {

    private var billingClient: BillingClient
    /**
     * Set by showBuyDialog; each call replaces it, so later updates go to the most recent caller.
     */
    lateinit var purchaseListener: PurchaseListener

    init {
        billingClient = BillingClient.newBuilder(context).setListener(this).build()

        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingServiceDisconnected() {

            }

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // Once setup succeeds, owned subscriptions are queried and only logged;
                    // nothing is validated or reported here.
                    val purchaseResult: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    for(purchase in purchaseResult.purchasesList) {
                        Log.e("subs", purchase.sku)
                    }
                }
            }

        })

    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Each purchase gets its own onPurchaseStart and verification, so an update carrying
            // two purchases yields two start callbacks and two results.
            for (purchase in purchases) {
                purchaseListener.onPurchaseStart()
                // The payload pairs the purchase's original JSON with its signature under fixed
                // keys and is passed as a string to KSPurchaseItem.
                val extras = JSONObject()
                extras.put("INAPP_PURCHASE_DATA", purchase.originalJson)
                extras.put("INAPP_DATA_SIGNATURE", purchase.signature)

                // A fresh random id is made for every verification attempt.
                val transactionId = UUID.randomUUID().toString()
                val item = KSPurchaseItem(extras.toString(), transactionId, true)
                verifyPurchaseAsync(item)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A false result is reported as an error with an empty message.
                            if (it) {
                                purchaseListener.onSuccess()
                            } else {
                                purchaseListener.onError("")
                            }
                        }, {
                            // Receives the message of the exception thrown by verifyPurchase.
                            purchaseListener.onError(it.message.toString())
                        })
            }

        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Cancellation and other codes are only logged; the listener gets no callback for
            // them.
            Log.e("Subscription", "Subscription flow canceled")
        } else {
            Log.e("Subscription", "Subscription error. Code $responseCode")
        }
    }

    /**
     * Only subscription SKUs go through this flow, and the result arrives later in
     * onPurchasesUpdated, not from this call.
     */
    fun showBuyDialog(sku: String, activity: AppCompatActivity, purchaseListener: PurchaseListener) {
        this.purchaseListener = purchaseListener
        val flowParams: BillingFlowParams =  BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.SUBS).build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    fun getPurchaseDetails(sku: String, listener: PurchaseDetailsListener) {
        val skuList = ArrayList<String>()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { responseCode, skuDetailsList ->
                // A failed query or an unknown SKU brings no details, and the plan is not listed.
                if (responseCode == BillingClient.BillingResponse.OK && !skuDetailsList.isNullOrEmpty()) {
                    listener.onDetailsQuery(skuDetailsList[0].price)
                }
            }
        )
    }

    fun verifyPurchaseAsync(purchaseItem: KSPurchaseItem): Single<Boolean> {
        // defer delays verifyPurchase until subscription, so the blocking validation runs on the
        // scheduler chosen by subscribeOn rather than on the caller's thread.
        return Single.defer { Single.just(verifyPurchase(purchaseItem)) }
    }

    private fun verifyPurchase(purchPaseItem: KSPurchaseItem): Boolean {
        return try {
            // Returning without an exception counts as valid; any exception is rethrown as a plain
            // Exception that carries only its message.
            VPNUFacade.getInstance().purchaseManager.validatePurchaseItem(purchPaseItem)
            true
        } catch (e: Exception) {
            throw Exception(e.message.toString())
        }
    }

    fun loadPurchasesAsync(): Single<ArrayList<PurchaseInfo>> {
        // Deferred for the same reason, so the network request runs only once something
        // subscribes.
        return Single.defer({ Single.just(loadPurchases()) })
    }

    private fun loadPurchases(): ArrayList<PurchaseInfo> {
        val purchases = ArrayList<PurchaseInfo>()

        VPNUFacade.getInstance().let { vpnuFacade ->
            val response = vpnuFacade.requestTransport.sendRequest(vpnuFacade.requestBuilder.buildDordeZoAPIRequest("purchases_by_services").apply {
                putParameterObject("purchase_platform", "Android")
                putParameterObject("product", "vpn")
            })

            val json = JSONObject(response.responseMessage)
            val purchasesArray = json.getJSONArray("purchases")
            for (i in 0 until purchasesArray.length()) {
                val jsonPurchase = purchasesArray.optJSONObject(i)
                purchases.add(PurchaseInfo(jsonPurchase))
            }
        }

        // The baseline is the non-suite plan with the lowest cost; when costs are equal the first
        // one wins, because the comparison is strict.
        var minCost = Integer.MAX_VALUE
        var minCostPerDayPurchase: PurchaseInfo? = null
        for (purchase in purchases) {
            if (!purchase.isSuite && purchase.cost < minCost) {
                minCost = purchase.cost
                minCostPerDayPurchase = purchase
            }
        }

        for (purchase in purchases) {
            // Saving against the baseline's daily cost: a plan whose costPerDay is 0.6 of the
            // baseline's gets round(100 × 0.4) = 40, and the baseline itself gets 0.
            var percent = Math.round(100f * (
                    1f - purchase.costPerDay / minCostPerDayPurchase!!.costPerDay
                    ))

            // Plans dearer per day than the baseline would go negative and are shown as 0; the
            // upper cap stops a near-free plan from reading 100.
            if (percent < 0) {
                percent = 0
            }

            if (percent > 99) {
                percent = 99
            }

            // Suites get -1 whatever percent was computed for them.
            if (purchase.isSuite) {
                purchase.savePercents = -1
            } else {
                purchase.savePercents = percent
            }
        }
        return purchases
    }

    /**
     * onPurchaseStart fires before each purchase is verified, followed by exactly one of onSuccess
     * or onError.
     */
    interface PurchaseListener {
        fun onPurchaseStart()
        fun onSuccess()
        fun onError(msg: String)
    }

    interface PurchaseDetailsListener {
        /**
         * Receives the price string of the first detail returned for the queried SKU.
         */
        fun onDetailsQuery(price: String)
    }
}
