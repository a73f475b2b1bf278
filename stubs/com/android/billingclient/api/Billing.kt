// A plain stand-in for the store's billing library (the 1.x API with int response codes, as
// PurchaseManager calls it): answers unpaid. Setup succeeds, no purchases are owned, the purchase
// flow ends without a purchase and SKU details carry no store price. Only test code may set
// BillingClient.purchaseForTests, which makes the flow end with the purchase it returns.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        /** Null (unpaid) unless a test sets it: gives the purchase the flow ends with for a SKU. */
        var purchaseForTests: ((sku: String) -> Purchase)? = null

        fun newBuilder(context: Context) = Builder()
    }

    // The store answers later on the main thread.
    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(mutableListOf())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post { listener.onSkuDetailsResponse(BillingResponse.OK, params.skusList.map { SkuDetails("") }.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val purchase = purchaseForTests?.invoke(params.sku)
        main.post {
            if (purchase == null) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            else listener.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase))
        }
        return BillingResponse.OK
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>)
}

/** originalJson is the store's purchase data: productId (the SKU), orderId, purchaseToken. */
class Purchase(val originalJson: String, val signature: String) {
    val sku: String = JSONObject(originalJson).getString("productId")

    class PurchasesResult(val purchasesList: MutableList<Purchase>)
}

class SkuDetails(val price: String)

// The SKU type is the store's concern; the stand-in keeps none.
class BillingFlowParams(val sku: String) {
    class Builder {
        private var sku = ""
        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(type: String) = this
        fun build() = BillingFlowParams(sku)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skusList: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
