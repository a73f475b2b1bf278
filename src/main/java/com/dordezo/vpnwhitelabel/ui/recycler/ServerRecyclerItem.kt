/*
 * Row item for one VPN server that holds its connection state and favourite flag. It derives its
 * sort rank from that flag together with the server's priority value.
 */
package com.dordezo.vpnwhitelabel.ui.recycler

import android.widget.CompoundButton

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer

class ServerRecyclerItem (
        val server: VPNUServer,
        var isConnected: Boolean)
    : AbstractRecyclerItem() {
    override val viewHolderType = ViewHolderTypeProvider.ITEM_SERVER

    /**
     * Lower-cased so that comparing names ignores letter case.
     */
    override var sortName: String = server.name.toLowerCase()

    var isFavorite: Boolean = false
        set(value) {
            // Setting the flag recomputes sortPriority, giving ranks 2 to 4 for favourites and 6
            // to 8 otherwise; for example, priority 14 gives PRIORITY_FAVORITE_STREAMING (3) when
            // favourited and PRIORITY_ALL_STREAMING (7) when not, and any priority other than 100
            // or 14 falls to the USUAL rank.
            sortPriority = field.let {
                if (value) {
                    if (server.priority == 100) PRIORITY_FAVORITE_OPTIMAL
                    else if (server.priority == 14) PRIORITY_FAVORITE_STREAMING
                    else PRIORITY_FAVORITE_USUAL
                } else {
                    if (server.priority == 100) PRIORITY_ALL_OPTIMAL
                    else if (server.priority == 14) PRIORITY_ALL_STREAMING
                    else PRIORITY_ALL_USUAL
                }
            }

            field = value
        }

    /**
     * Stays 0 until isFavorite is first assigned, since in this class only that setter changes it.
     */
    override var sortPriority: Int = 0

    /**
     * Must be set before binding, because the server holder attaches it to the favourite checkbox.
     */
    lateinit var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener
}
