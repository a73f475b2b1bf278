/*
 * Binds a purchase row by showing the purchase description and price and forwarding row clicks to
 * the item's listener.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.View
import android.widget.TextView

import com.dordezo.vpnwhitelabel.R

class PurchaseViewHolder(itemView: View) : AbstractViewHolder(itemView) {
    val name = itemView.findViewById(R.id.tvName) as TextView
    val price = itemView.findViewById(R.id.tvPrice) as TextView

    override fun buildView(item: AbstractRecyclerItem) {
        // Throws ClassCastException if this holder is paired with any other item type.
        val recyclerItem = item as PurchaseRecyclerItem
        name.text = recyclerItem.purchaseInfo.getDescription()
        price.text = recyclerItem.price
        // Set on every bind so a recycled holder drops the listener left by the row it showed
        // before.
        itemView.setOnClickListener(recyclerItem.onClickListener)
    }
}
