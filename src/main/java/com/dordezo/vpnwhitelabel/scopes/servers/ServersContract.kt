/*
 * Defines both sides of the servers screen. The view shows item lists and the loading state, and
 * supplies the section title items. The presenter loads everything through initialize and filters
 * it through searchItems.
 */
package com.dordezo.vpnwhitelabel.scopes.servers

import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView
import com.dordezo.vpnwhitelabel.ui.recycler.AbstractRecyclerItem
import com.dordezo.vpnwhitelabel.ui.recycler.TitleRecyclerItem
import java.util.ArrayList

interface ServersContract {

    interface View : BaseView<Presenter> {
        fun fillServers(servers: ArrayList<AbstractRecyclerItem>)
        fun finishView()
        fun getSearchTitle(): TitleRecyclerItem
        fun getFavTitle(): TitleRecyclerItem
        fun getAllTitle(): TitleRecyclerItem
        fun showLoading()
        fun hideLoading()
    }

    interface Presenter : BasePresenter<View> {
        fun initialize()
        fun searchItems(search: String)
        fun destroy()
    }

}
