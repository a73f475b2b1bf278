/*
 * Adapts a list of mixed row items to a RecyclerView. Each position's viewHolderType selects a
 * holder through ViewHolderTypeProvider, and binding passes the item at that position to the
 * holder's buildView.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * The list is kept by reference, so later changes to it appear only after the owner notifies the
 * adapter.
 */
class RecyclerAdapter(private val items: ArrayList<AbstractRecyclerItem>) : RecyclerView.Adapter<AbstractViewHolder>() {
    private val viewHolderTypeProvider = ViewHolderTypeProvider()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        return viewHolderTypeProvider.createViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        holder.buildView(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * RecyclerView passes this value as viewType to onCreateViewHolder, so it must be a key the
     * provider maps.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewHolderType
    }
}
