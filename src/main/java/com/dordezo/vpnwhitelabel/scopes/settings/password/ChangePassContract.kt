/*
 * Declares the two sides of the password-change screen: the view reports loading, VPN state and
 * one message per kind of rejected input, while the presenter sets initial state and submits
 * changes.
 */
package com.dordezo.vpnwhitelabel.scopes.settings.password

import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView

interface ChangePassContract {

    interface View : BaseView<Presenter> {

        fun onPasswordChanged()

        fun showLoading()

        fun hideLoading()

        fun setVpnState(isConnected: Boolean)

        fun showError(msg: String)

        fun showEmptyPass()

        fun showCurrentPassInvalid()

        fun showPassToShort()

        fun showInvalidPass()

        fun showPassInvalidConfirm()
    }

    interface Presenter : BasePresenter<View> {

        fun initialize()

        /**
         * Arguments are the old password, the new one, then its repeat, which must equal the new
         * one.
         */
        fun changePass(oldPass: String, newPass: String, newPassRepeat: String)
    }
}
