/*
 * Defines the common shape of every row in the recycler list: a view type key that selects the
 * holder, plus a sort name and sort priority used to order rows.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.view.View

abstract class AbstractRecyclerItem {
    /**
     * Key read by the adapter's getItemViewType and handed to ViewHolderTypeProvider, which picks
     * both the layout and the holder class from it.
     */
    abstract val viewHolderType: Int

    abstract var sortName: String

    abstract var sortPriority: Int

    /**
     * Must be assigned before the row is bound, because the purchase and server holders read it in
     * buildView and reading an unset lateinit throws.
     */
    lateinit var onClickListener: View.OnClickListener

    companion object {
        /**
         * Rank values stored in sortPriority: favourite rows take 1 to 4 and the full list 5 to 8,
         * with the search and favourite titles both at 1.
         */
        const val PRIORITY_SEARCH_TITLE = 1
        const val PRIORITY_FAVORITE_TITLE = 1
        const val PRIORITY_FAVORITE_OPTIMAL = 2
        const val PRIORITY_FAVORITE_STREAMING = 3
        const val PRIORITY_FAVORITE_USUAL = 4
        const val PRIORITY_ALL_TITLE = 5
        const val PRIORITY_ALL_OPTIMAL = 6
        const val PRIORITY_ALL_STREAMING = 7
        const val PRIORITY_ALL_USUAL = 8
    }
}
