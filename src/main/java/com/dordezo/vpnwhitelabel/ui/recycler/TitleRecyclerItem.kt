/*
 * Section header row item whose rank and sort name come from the caller and default to zero and
 * empty.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

class TitleRecyclerItem(
        val title: String,
        override var sortPriority: Int = 0,
        override var sortName: String = "")
    : AbstractRecyclerItem() {
    override val viewHolderType = ViewHolderTypeProvider.ITEM_TITLE
}
