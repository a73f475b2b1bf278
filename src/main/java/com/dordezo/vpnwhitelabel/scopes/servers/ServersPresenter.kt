/*
 * Builds the server list shown by the view from the SDK repository's servers, marking the
 * connected server and the servers whose ids are in a stored favorite set. The view must be
 * assigned before initialize runs. initialize builds the full list, and rearrangeServers adds or
 * removes the favorites header, sorts the list and hands it to the view. searchItems builds a
 * separate filtered list and leaves recyclerItems untouched. Toggling a favorite in either list
 * changes the shared favSet and saves it; clicking an item stores that server as lastServer and
 * closes the view.
 */
package com.dordezo.vpnwhitelabel.scopes.servers

import android.view.View
import android.widget.CompoundButton

import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.ui.recycler.AbstractRecyclerItem
import com.dordezo.vpnwhitelabel.ui.recycler.ServerRecyclerItem
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.Storage

class ServersPresenter(private val sdkRepository: VpnSdkRepository, private val storage: Storage) : ServersContract.Presenter {

    /**
     * Must be assigned before initialize or any other call, because reading an unset lateinit
     * property throws.
     */
    override lateinit var view: ServersContract.View
    /**
     * Loaded only in initialize, so searchItems also depends on initialize having run first; every
     * item listener changes this one set and saves the whole set.
     */
    private lateinit var favSet: HashSet<String>
    /**
     * rearrangeServers replaces this with a new sorted list, so any earlier reference goes stale.
     */
    private var recyclerItems = ArrayList<AbstractRecyclerItem>()

    override fun initialize() {
        view.showLoading()
        favSet = storage.getSet(Constants.FAVORITE_SERVERS_SET)
        // Clearing first lets initialize run again without duplicating items.
        recyclerItems.clear()

        sdkRepository.servers.forEach { server ->

            var isCurrent = false
            // Servers are compared with lastServer only while connected, so when disconnected no
            // item is marked current.
            if(sdkRepository.isConnected) {
                val lastId = sdkRepository.lastServer!!.getUniqueStringId()
                // A server whose id is null is never current, even when lastId is also null.
                isCurrent = when (server.getUniqueStringId()) {
                    null -> false
                    else -> lastId == server.getUniqueStringId()
                }
            }

            val recyclerItem = ServerRecyclerItem(server, isCurrent)
            recyclerItem.isFavorite = favSet.contains(server.getUniqueStringId())
            recyclerItem.onCheckedChangeListener = (object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    recyclerItem.isFavorite = isChecked
                    when (isChecked) {
                        true -> favSet.add(recyclerItem.server.getUniqueStringId())
                        else -> favSet.remove(recyclerItem.server.getUniqueStringId())
                    }
                    // Re-sorting after each toggle adds the favorites header when the first
                    // favorite appears, removes it when the last one goes, and sends the new order
                    // to the view.
                    rearrangeServers()
                    storage.putSet(Constants.FAVORITE_SERVERS_SET, favSet)
                }
            })
            recyclerItem.onClickListener = (object: View.OnClickListener {
                override fun onClick(item: View) {
                    sdkRepository.lastServer = server
                    view.finishView()
                }
            })
            recyclerItems.add(recyclerItem)
        }
        // The all-servers header is added once here; the sort decides its final position.
        recyclerItems.add(0, view.getAllTitle())
        rearrangeServers()
        view.hideLoading()
    }

    private fun rearrangeServers() {
        when {
            containFavorites() -> when {
                // This check keeps repeated toggles from adding a second favorites header.
                !recyclerItems.contains(view.getFavTitle()) -> recyclerItems.add(view.getFavTitle())
            }
            else -> recyclerItems.remove(view.getFavTitle())
        }
        // Items with equal sortPriority are ordered by sortName, so names "B" then "A" come out as
        // A then B.
        recyclerItems = ArrayList(recyclerItems.sortedWith(compareBy({it.sortPriority}, {it.sortName})))
        view.fillServers(recyclerItems)
    }

    private fun containFavorites(): Boolean {
        // Returns true at the first item with any of the three favorite priorities; an empty list
        // gives false.
        recyclerItems.forEach { item ->
            // Sort priorities 2..4 are the ones counted as favorites
            when(item.sortPriority) {
                AbstractRecyclerItem.PRIORITY_FAVORITE_OPTIMAL,
                AbstractRecyclerItem.PRIORITY_FAVORITE_STREAMING,
                AbstractRecyclerItem.PRIORITY_FAVORITE_USUAL -> return true
            }
        }
        return false
    }

    override fun searchItems(search: String) {
        val newRecyclerItems = ArrayList<AbstractRecyclerItem>()
        sdkRepository.servers.forEach { server ->
            when {
                // Case-insensitive substring match on name or description; an empty search matches
                // every server.
                server.getName().toLowerCase().contains(search.toLowerCase()) || server.getDescription().toLowerCase().contains(search.toLowerCase()) -> {
                    // Search results never mark a server as current.
                    val recyclerItem = ServerRecyclerItem(server, false)
                    recyclerItem.isFavorite = favSet.contains(server.getUniqueStringId())
                    recyclerItem.onCheckedChangeListener = (object: CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            recyclerItem.isFavorite = isChecked
                            when (isChecked) {
                                true -> favSet.add(recyclerItem.server.getUniqueStringId())
                                else -> favSet.remove(recyclerItem.server.getUniqueStringId())
                            }
                            // Unlike the listener in initialize, this one does not re-sort, so the
                            // search list keeps its order after a toggle.
                            storage.putSet(Constants.FAVORITE_SERVERS_SET, favSet)
                        }
                    })
                    recyclerItem.onClickListener = (object: View.OnClickListener {
                        override fun onClick(item: View) {
                            sdkRepository.lastServer = server
                            view.finishView()
                        }
                    })
                    newRecyclerItems.add(recyclerItem)
                }
            }
        }
        // Search results get only the search title, never a favorites header.
        newRecyclerItems.add(0, view.getSearchTitle())
        view.fillServers(ArrayList(newRecyclerItems.sortedWith(compareBy({it.sortPriority}, {it.sortName}))))
    }

    override fun destroy() {
    }
}
