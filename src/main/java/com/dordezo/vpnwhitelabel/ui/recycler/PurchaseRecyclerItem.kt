/*
 * Row item carrying one purchase option and its display price for PurchaseViewHolder.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import com.dordezo.vpnwhitelabel.sdk.PurchaseInfo

class PurchaseRecyclerItem(
        var purchaseInfo: PurchaseInfo,
        val price: String
) : AbstractRecyclerItem() {
    override val viewHolderType = ViewHolderTypeProvider.ITEM_PURCHASE

    /**
     * Sort fields stay fixed at zero and empty, so purchase rows carry no ranking of their own.
     */
    override var sortPriority: Int = 0

    override var sortName: String = ""
}
