/*
 * Shows the purchase screen as a recycler list fed by the injected presenter, with a close button
 * and dialogs for loading and results. onCreate gives the presenter this activity as its view and
 * then calls initialize, so its callbacks reach this screen. The presenter fills the screen
 * through fillPurchases, which rewrites the list the adapter shares in place. All dialogs go
 * through the injected DialogProvider using the support fragment manager.
 */
package com.dordezo.vpnwhitelabel.scopes.purchase

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.ui.recycler.AbstractRecyclerItem
import com.dordezo.vpnwhitelabel.ui.recycler.PurchaseRecyclerItem
import com.dordezo.vpnwhitelabel.ui.recycler.RecyclerAdapter
import com.dordezo.vpnwhitelabel.ui.recycler.TextContentRecyclerItem
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import org.koin.android.ext.android.inject

class PurchaseActivity : AppCompatActivity(), PurchaseContract.View {

  private val presenter: PurchaseContract.Presenter by inject()

  private val dialogProvider: DialogProvider by inject()

  /**
   * The adapter keeps this same list instance, so it must be changed in place, never replaced.
   */
  private val purchaseItems: ArrayList<AbstractRecyclerItem> = ArrayList()

  private val purchaseAdapter: RecyclerAdapter = RecyclerAdapter(purchaseItems)

  /**
   * Lazy, so getString runs on first use, once the activity has resources, not during
   * construction.
   */
  private val descriptionItem: TextContentRecyclerItem by lazy {
    TextContentRecyclerItem(getString(R.string.purchase_description), 1000000)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_purchase)
    presenter.view = this
    findViewById<RecyclerView>(R.id.rvPurchases).adapter = purchaseAdapter
    findViewById<ImageView>(R.id.ivClose).setOnClickListener { onBackPressed() }
    presenter.initialize()
  }

  override fun onPause() {
    super.onPause()
    // Dismisses any open loading dialog when the screen leaves the foreground.
    hideLoading()
  }

  //PurchaseContract
  override val activity: AppCompatActivity get() = this

  override fun fillPurchases(purchases: ArrayList<PurchaseRecyclerItem>) {
    purchaseItems.clear()
    purchaseItems.addAll(purchases)
    // The description row always comes last; with an empty purchase list it is the only row shown.
    purchaseItems.add(descriptionItem)
    purchaseAdapter.notifyDataSetChanged()
  }

  override fun showLoading() {
    dialogProvider.showLoadingDialog(supportFragmentManager)
  }

  override fun hideLoading() {
    dialogProvider.hideLoadingDialog(supportFragmentManager)
  }

  override fun showSuccesSubscription() {
    dialogProvider.showAlertDialog(getString(R.string.information), getString(R.string.purchase_success), this)
  }

  override fun showFailSubscription(msg: String) {
    dialogProvider.showAlertDialog(getString(R.string.error), msg, this)
  }
}
