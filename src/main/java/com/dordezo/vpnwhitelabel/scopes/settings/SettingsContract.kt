/*
 * Defines the settings MVP pair. The view shows account info, loading state and alerts and carries
 * out logout. The presenter loads data, logs out and composes the support email body.
 */
package com.dordezo.vpnwhitelabel.scopes.settings

import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView

/**
 * MVP Contract
 */
interface SettingsContract {

    interface View : BaseView<Presenter> {
        fun setInfo(email: String, expire: String)
        fun logout()
        fun showLoading()
        fun hideLoading()
        fun showAlert(title: String, error: String)
    }

    interface Presenter : BasePresenter<View> {
        fun initialize()
        fun logout()
        fun composeSupportText(): String
    }
}
