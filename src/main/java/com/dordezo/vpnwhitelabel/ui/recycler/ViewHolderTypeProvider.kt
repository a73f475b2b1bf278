/*
 * Maps each row type key to a layout and a holder class. The adapter calls createViewHolder with a
 * type, and it inflates the mapped layout and wraps the view in the matching holder.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.LayoutInflater
import android.view.ViewGroup

import com.dordezo.vpnwhitelabel.R

class ViewHolderTypeProvider {
    /**
     * Type key to layout resource, filled once in init.
     */
    private val layoutIds = HashMap<Int, Int>()

    init {
        layoutIds[ITEM_TITLE] = R.layout.item_server_title
        layoutIds[ITEM_SERVER] = R.layout.item_server
        layoutIds[ITEM_PURCHASE] = R.layout.item_purchase
        layoutIds[ITEM_TEXT_CONTENT] = R.layout.item_text_content
    }

    fun createViewHolder(parent: ViewGroup, itemType: Int): AbstractViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val layoutId = layoutIds[itemType] ?: 0
        lateinit var holder: AbstractViewHolder

        // attachToRoot is false because RecyclerView adds the view itself, and parent is still
        // passed so the layout's size params are kept.
        val view = layoutInflater.inflate(layoutId, parent, false)
        // Each key handled here must also have an entry in layoutIds; the four keys 0 to 3 appear
        // in both.
        when (itemType) {
            ITEM_TITLE -> holder = TitleViewHolder(view)
            ITEM_SERVER -> holder = ServerViewHolder(view)
            ITEM_PURCHASE -> holder = PurchaseViewHolder(view)
            ITEM_TEXT_CONTENT -> holder = TextContentViewHolder(view)
        }

        return holder
    }

    companion object {
        /**
         * Keys returned by the items' viewHolderType must stay distinct, since each one selects
         * both a layout and a holder class.
         */
        val ITEM_TITLE = 0
        val ITEM_SERVER = 1
        val ITEM_PURCHASE = 2
        val ITEM_TEXT_CONTENT = 3
    }
}
