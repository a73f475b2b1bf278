/*
 * Binds a server row: it shows the name and description, loads the flag image with Picasso, sets
 * up the favourite checkbox and highlights the row when the server is connected. Each visual state
 * is set on both branches because a recycled holder keeps whatever the previous row left on it.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.dordezo.vpnwhitelabel.R
import com.squareup.picasso.Picasso

class ServerViewHolder(itemView: View) : AbstractViewHolder(itemView) {
    val name = itemView.findViewById(R.id.tvName) as TextView
    val region = itemView.findViewById(R.id.tvRegion) as TextView
    val flag = itemView.findViewById(R.id.ivFlag) as ImageView
    val favorite = itemView.findViewById(R.id.cbFavorite) as CheckBox
    val ivConnected = itemView.findViewById(R.id.ivConnected) as ImageView
    override fun buildView(item: AbstractRecyclerItem) {
        val recyclerItem = item as ServerRecyclerItem
        name.text = recyclerItem.server.name
        region.text = recyclerItem.server.description
        // Picasso shows ic_server while loading and replaces any load still pending into this
        // ImageView from an earlier row.
        Picasso.get().load(recyclerItem.server.iconUrl)
                .placeholder(R.drawable.ic_server)
                .into(flag)
        // Priority-100 rows show no favourite box.
        favorite.visibility = if (recyclerItem.server.priority == 100) View.GONE else View.VISIBLE
        // Detaching first stops the isChecked assignment below from firing the previous row's
        // listener with this row's value.
        favorite.setOnCheckedChangeListener(null)
        favorite.isChecked = recyclerItem.isFavorite
        // Reattached only after the checked state is set, so only user taps reach the item's
        // listener.
        favorite.setOnCheckedChangeListener(recyclerItem.onCheckedChangeListener)
        if (recyclerItem.isConnected) {
            itemView.setBackgroundResource(R.drawable.server_connected_bg)
            ivConnected.visibility = View.VISIBLE
        } else {
            // Clearing the background removes a connected highlight that a recycled view may still
            // carry.
            itemView.background = null
            ivConnected.visibility = View.GONE
        }
        itemView.setOnClickListener(recyclerItem.onClickListener)
    }
}
