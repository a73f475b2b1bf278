/*
 * Base holder that lets the adapter bind any row type through one buildView call, which each
 * subclass implements for its own item class.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class AbstractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun buildView(item: AbstractRecyclerItem)
}
