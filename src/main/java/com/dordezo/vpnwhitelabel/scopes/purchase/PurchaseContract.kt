/*
 * Pairs the purchase screen's presenter and view: the presenter holds its view and starts with
 * initialize, while the view exposes its activity and renders purchases, loading state and
 * subscription results.
 */
package com.dordezo.vpnwhitelabel.scopes.purchase

import android.support.v7.app.AppCompatActivity
import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView
import com.dordezo.vpnwhitelabel.ui.recycler.PurchaseRecyclerItem

interface PurchaseContract {
  interface Presenter : BasePresenter<View> {
    fun initialize()
  }

  interface View : BaseView<Presenter> {
    val activity: AppCompatActivity
    fun fillPurchases(purchases: ArrayList<PurchaseRecyclerItem>)
    fun showLoading()
    fun hideLoading()
    fun showSuccesSubscription()
    fun showFailSubscription(msg: String)
  }
}
