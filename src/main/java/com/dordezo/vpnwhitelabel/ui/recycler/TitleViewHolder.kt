/*
 * Binds a section header by writing the item's title into the tvTitle view.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.View
import android.widget.TextView

import com.dordezo.vpnwhitelabel.R

class TitleViewHolder(itemView: View) : AbstractViewHolder(itemView) {
    val name: TextView = itemView.findViewById<TextView>(R.id.tvTitle)

    override fun buildView(item: AbstractRecyclerItem) {
        // Only TitleRecyclerItem is accepted; any other item makes this cast throw.
        val titleItem = (item as TitleRecyclerItem)
        name.text = titleItem.title
    }
}
