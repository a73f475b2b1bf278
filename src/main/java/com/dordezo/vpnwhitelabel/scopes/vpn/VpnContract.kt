/*
 * Contract between the VPN screen and its presenter. View lists the rendering and dialog calls the
 * presenter drives, and Presenter lists the lifecycle and VPN actions the view invokes. BaseView
 * and BasePresenter tie each side to the other's type.
 */
package com.dordezo.vpnwhitelabel.scopes.vpn

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer
import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView
import com.dordezo.vpnwhitelabel.ui.VpnButton

interface VpnContract {
    interface View : BaseView<Presenter> {
        fun setVpnState(state: VpnButton.State)
        /**
         * server is nullable; the activity treats null as no server selected.
         */
        fun updateStatus(realIp: String, virtualIp: String, server: VPNUServer?, expire: String)
        fun showServers()
        fun showError(error: String)
        fun showNoNetwork()
        fun showExpiredDialog()
    }

    interface Presenter : BasePresenter<View> {
        fun initialize()
        fun connectVpn()
        fun disconnectVpn()
        fun updateVpnStatus()
        fun reconnectVpn()
        fun updateAccountStatus()
        fun destroy()
        /**
         * Answered synchronously because VpnButton's callback returns it directly.
         */
        fun isVpnAvailable(): Boolean
    }
}
