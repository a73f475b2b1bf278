/*
 * Binds a text content row by writing the item's title into the tvContent view.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.View
import android.widget.TextView

import com.dordezo.vpnwhitelabel.R

class TextContentViewHolder(itemView: View) : AbstractViewHolder(itemView) {
    val name = itemView.findViewById(R.id.tvContent) as TextView

    override fun buildView(item: AbstractRecyclerItem) {
        // Casting throws ClassCastException if any item other than TextContentRecyclerItem reaches
        // this holder.
        val recyclerItem = item as TextContentRecyclerItem
        name.text = recyclerItem.title
    }
}
