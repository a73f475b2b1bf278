/*
 * Plain text row item whose sort fields default to zero and empty unless the caller sets them.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

class TextContentRecyclerItem(
        val title: String,
        override var sortPriority: Int = 0,
        override var sortName: String = "")
    : AbstractRecyclerItem() {
    override val viewHolderType = ViewHolderTypeProvider.ITEM_TEXT_CONTENT
}
