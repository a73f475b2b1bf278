/*
 * Shows the server list screen and hands all loading and filtering to an injected presenter. The
 * activity registers itself as the presenter's view. Search-box edits go to searchItems, and
 * cancelling the search reloads the full list through initialize. The presenter sends results back
 * through fillServers, which swaps the contents of the one list the adapter renders. The three
 * section title items are built once and handed to the presenter on request.
 */
package com.dordezo.vpnwhitelabel.scopes.servers

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.ui.SearchView
import com.dordezo.vpnwhitelabel.ui.recycler.AbstractRecyclerItem
import com.dordezo.vpnwhitelabel.ui.recycler.RecyclerAdapter
import com.dordezo.vpnwhitelabel.ui.recycler.TitleRecyclerItem
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import kotlinx.android.synthetic.main.activity_servers.*
import org.koin.android.ext.android.inject
import java.util.ArrayList

class ServersActivity : AppCompatActivity(), ServersContract.View {

    private val presenter: ServersContract.Presenter by inject()
    private val dialogProvider: DialogProvider by inject()
    private val serverItems = arrayListOf<AbstractRecyclerItem>()
    /**
     * The adapter keeps a reference to serverItems, so updates must change that list in place
     * rather than assign a new one.
     */
    private val serversAdapter = RecyclerAdapter(serverItems)
    /**
     * Lazy because getString needs the activity's resources, which are not ready while fields are
     * initialised. Each getter therefore returns the same instance every time.
     */
    private val titleSearch by lazy { TitleRecyclerItem(getString(R.string.search_results).toUpperCase(), AbstractRecyclerItem.PRIORITY_SEARCH_TITLE) }
    private val titleFav by lazy { TitleRecyclerItem(getString(R.string.fav_servers).toUpperCase(), AbstractRecyclerItem.PRIORITY_FAVORITE_TITLE) }
    private val titleAll by lazy { TitleRecyclerItem(getString(R.string.all_servers).toUpperCase(), AbstractRecyclerItem.PRIORITY_ALL_TITLE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)

        // Must happen before any presenter call, since initialize and searchItems push their
        // results back through this view.
        presenter.view = this

        ivClose.setOnClickListener { onBackPressed() }
        searchView.searchCallback = (object : SearchView.SearchCallback {
            override fun onChange(search: String) {
                presenter.searchItems(search)
            }

            override fun onCancel() {
                presenter.initialize()
            }
        })
        rvServers.adapter = serversAdapter

        // The first load is posted to run about 50 ms later on the main thread, after onCreate has
        // returned.
        rvServers.postDelayed({
            presenter.initialize()
        }, 50)
    }

    override fun onPause() {
        super.onPause()
        hideLoading()
    }

    override fun fillServers(servers: ArrayList<AbstractRecyclerItem>) {
        serverItems.clear()
        serverItems.addAll(servers)
        // A full refresh, because the list's whole contents were replaced.
        serversAdapter.notifyDataSetChanged()
    }

    override fun finishView() {
        // The result is set before closing so the calling activity receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        onBackPressed()
    }

    override fun getSearchTitle(): TitleRecyclerItem {
        return titleSearch
    }

    override fun getFavTitle(): TitleRecyclerItem {
        return titleFav
    }

    override fun getAllTitle(): TitleRecyclerItem {
        return titleAll
    }

    override fun showLoading() {
        dialogProvider.showLoadingDialog(supportFragmentManager)
    }

    override fun hideLoading() {
        dialogProvider.hideLoadingDialog(supportFragmentManager)
    }

}
