/*
 * Defines the contract between the authentication screen and its presenter. The presenter receives
 * user actions: startup, email lookup, login, registration and password reset. It answers by
 * calling view methods that show errors, loading, alerts or the next screen, and it picks the
 * input layout through setInputsState.
 */
package com.dordezo.vpnwhitelabel.scopes.auth

import android.content.DialogInterface
import com.dordezo.vpnwhitelabel.scopes.base.BasePresenter
import com.dordezo.vpnwhitelabel.scopes.base.BaseView

interface AuthContract {

    interface Presenter : BasePresenter<View> {
        fun initialize()
        fun isUserExist(email: String)
        fun authUser(email: String, pass: String)
        fun registerUser(email: String, pass: String, passRepeat: String, isMarketingEmail: Boolean, isTermsChecked: Boolean)
        fun forgotPass(email: String)
    }

    interface View : BaseView<Presenter> {

        fun showError(msg: String)
        fun showNoNetworkAlert(actionListener: DialogInterface.OnClickListener)
        fun showLoading()
        fun hideLoading()
        fun showInvalidEmail()
        fun showEmptyPass()
        fun showPassToShort()
        fun showInvalidPass()
        fun showPassInvalidConfirm()
        fun showTermsAlert()
        fun showEmailRecoveryAlert()
        fun showVpnScreen()
        fun setEmail(email: String)

        fun setInputsState(state: InputsState)

        /**
         * Stages of the input layout, starting at SPLASH and moving to the others as checks
         * complete.
         */
        enum class InputsState {
            SPLASH,
            START,
            START_KEYBOARD,
            LOGIN,
            REGISTER,
        }
    }
}
