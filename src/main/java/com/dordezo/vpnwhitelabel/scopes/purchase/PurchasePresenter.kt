/*
 * Loads the available purchases off the main thread, then asks for a details string for each one
 * and wraps it in a recycler item whose click opens a buy dialog. After each details reply, the
 * view gets the whole list again, sorted by cost. One shared listener turns purchase start,
 * success and error into loading and result states on the view. The view must be set before
 * initialize runs.
 */
package com.dordezo.vpnwhitelabel.scopes.purchase

import android.view.View
import com.dordezo.vpnwhitelabel.sdk.PurchaseManager
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.ui.recycler.PurchaseRecyclerItem
import com.dordezo.vpnwhitelabel.utils.Storage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PurchasePresenter(
        private val sdkRepository: VpnSdkRepository,
        private val storage: Storage,
        private val purchaseManager: PurchaseManager) : PurchaseContract.Presenter {


    /**
     * Must be assigned before initialize or any callback, or reading it throws.
     */
    override lateinit var view: PurchaseContract.View

    /**
     * Replaced by a new sorted list on every details reply, so references held elsewhere go stale.
     */
    var purchaseItems = ArrayList<PurchaseRecyclerItem>()

    private val purchaseListener = object : PurchaseManager.PurchaseListener {
        override fun onPurchaseStart() {
            view.showLoading()
        }

        override fun onSuccess() {
            view.hideLoading()
            view.showSuccesSubscription()
        }

        override fun onError(msg: String) {
            view.hideLoading()
            view.showFailSubscription(msg)
        }
    }

    override fun initialize() {
        view.showLoading()

        purchaseManager.loadPurchasesAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    result.forEach { item ->
                        val productId = item.identifier
                        purchaseManager.getPurchaseDetails(productId, object : PurchaseManager.PurchaseDetailsListener {
                            override fun onDetailsQuery(value: String) {
                                purchaseItems.add(PurchaseRecyclerItem(item, value).apply {
                                    onClickListener = (object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            purchaseManager.showBuyDialog(purchaseInfo.identifier, view.activity, purchaseListener)
                                        }
                                    })
                                    sortPriority = item.cost
                                })
                                // Sorting again on each reply keeps the list ordered even when
                                // replies arrive out of order, e.g. costs 5 then 2 give the order
                                // 2, 5.
                                purchaseItems = ArrayList(purchaseItems.sortedBy { it -> it.sortPriority })
                                view.fillPurchases(purchaseItems)
                            }
                        })

                    }
                    // Runs once the list itself arrives, possibly before any details reply has
                    // filled in items.
                    view.hideLoading()
                }, {
                    // A load failure only hides loading and shows no message.
                    view.hideLoading()
                })
    }
}
