/*
 * Main VPN screen, acting as the view side of a presenter pair. Clicks and VpnButton callbacks go
 * to the injected presenter for availability checks, connect and disconnect. The presenter pushes
 * back button state, status text and dialogs through the View methods. The presenter gets this
 * view before initialize runs in onCreate, refreshes status on each onResume, and is destroyed in
 * onDestroy. Results from the servers and settings screens lead to a reconnect or a switch to the
 * auth screen.
 */
package com.dordezo.vpnwhitelabel.scopes.vpn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.app.Router
import com.dordezo.vpnwhitelabel.ui.VpnButton
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_vpn.*
import org.koin.android.ext.android.inject

class VpnActivity : AppCompatActivity(), VpnContract.View {

    private val presenter by inject<VpnContract.Presenter>()
    private val dialogProvider by inject<DialogProvider>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn)
        // Assigned before presenter.initialize() below so that anything the presenter reports
        // during initialization reaches this activity.
        presenter.view = this

        ivSettings.setOnClickListener {
            Router.showSettingsScreen(this)
        }
        rlPurchase.setOnClickListener {
            Router.showPurchaseScreen(this)
        }
        rlServers.setOnClickListener {
            showServers()
        }
        // The button only restyles this screen on state changes; real connection work goes to the
        // presenter through connectRealVpn and disconnectRealVpn.
        vpnButton.vpnButtonCallback = (object : VpnButton.VpnButtonCallback {
            override fun isVpnAvailable(): Boolean {
                return presenter.isVpnAvailable()
            }
            override fun onChange(state: VpnButton.State) {
                // Only DISCONNECTED and CONNECTED change the layout; any other state keeps the
                // current IP row, colors and background.
                when (state) {
                    VpnButton.State.DISCONNECTED -> {
                        llRealIp.visibility = View.VISIBLE
                        llVirtualIp.visibility = View.GONE
                        rlServers.setBackgroundResource(R.drawable.server_chooser_bg_blue)
                        ivBackground.setImageResource(R.drawable.dots_blue)
                    }
                    VpnButton.State.CONNECTED -> {
                        llRealIp.visibility = View.GONE
                        llVirtualIp.visibility = View.VISIBLE
                        rlServers.setBackgroundResource(R.drawable.server_chooser_bg_green)
                        ivBackground.setImageResource(R.drawable.dots_green)
                    }
                    else -> {}
                }
            }

            override fun connectRealVpn() {
                presenter.connectVpn()
            }

            override fun disconnectRealVpn() {
                presenter.disconnectVpn()
            }
        })

        presenter.initialize()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from settings, purchase or servers, so
        // changes made while another screen was in front are redrawn.
        presenter.updateVpnStatus()
        presenter.updateAccountStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes, so backing out of the
        // servers screen triggers no reconnect.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            Router.SERVERS_RESULT_CODE -> {
                // Reconnecting after the servers screen returns OK lets the newly chosen server
                // take effect.
                presenter.reconnectVpn()
            }
            Router.SETTING_LOGOUT_RESULT_CODE -> {
                Router.showAuthScreen(this)
                // Finishing after opening the auth screen stops back navigation from returning to
                // the VPN screen once logged out.
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun setVpnState(state: VpnButton.State) {
        vpnButton.setRealVpnState(state)
    }

    override fun updateStatus(realIp: String, virtualIp: String, server: VPNUServer?, expire: String) {
        tvRealIp.text = realIp
        tvVirtualIp.text = virtualIp

        // A null server means none is selected, so the description and flag are hidden and the
        // name shows the select-server prompt.
        when (server) {
            null -> {
                tvDescription.visibility = View.GONE
                ivServerFlag.visibility = View.GONE
                tvName.text = getString(R.string.select_server)
            }
            else -> {
                tvDescription.visibility = View.VISIBLE
                ivServerFlag.visibility = View.VISIBLE
                tvName.text = server.name
                tvDescription.text = server.description
                // Uses the shared Picasso instance; the ic_server placeholder stays in the flag
                // view until the icon loads.
                Picasso.get().apply {
                    setLoggingEnabled(true)
                    load(server.iconUrl)
                            .placeholder(R.drawable.ic_server)
                            .into(ivServerFlag)
                }
            }
        }
        // The expiry text is set whether or not a server is present.
        tvExpire.text = expire
    }

    override fun showServers() {
        Router.showServersScreen(this)
    }

    override fun showExpiredDialog() {
        val title = getString(R.string.error)
        val message = getString(R.string.vpn_expired_dialog)
        val positive = getString(R.string.select_subscription)
        // The positive button goes to purchase, and the negative one only dismisses the dialog.
        val positiveClick = DialogInterface.OnClickListener { _, _ -> Router.showPurchaseScreen(this) }
        val negative = getString(R.string.cancel)
        val negativeClick = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        dialogProvider.showAlertDialog(title, message, this, positive, positiveClick, negative, negativeClick)
    }

    override fun showNoNetwork() {
        val title = getString(R.string.error)
        val message = getString(R.string.no_network)
        // Uses the DialogProvider call without custom buttons, unlike the expired dialog.
        dialogProvider.showAlertDialog(title, message, this)
    }

    override fun showError(error: String) {
        val title = getString(R.string.error)
        dialogProvider.showAlertDialog(title, error, this)
    }
}
