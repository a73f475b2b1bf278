/*
 * Screen for changing the password with three input fields: current, new and repeat. The Save
 * button, or the keyboard action on the last field, sends all three texts to the presenter, which
 * checks them and calls back through the View methods below. Those callbacks show error dialogs or
 * a loading dialog, tint the background by VPN state, or finish the screen with RESULT_OK once the
 * change succeeds. The presenter and dialog provider come from Koin through the inject delegate
 * and are resolved on first use.
 */
package com.dordezo.vpnwhitelabel.scopes.settings.password

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.ui.InputTextView
import com.dordezo.vpnwhitelabel.utils.DialogProvider

import kotlinx.android.synthetic.main.activity_change_pass.*

import org.koin.android.ext.android.inject

class ChangePassActivity : AppCompatActivity(), ChangePassContract.View {

    /**
     * Resolved lazily by Koin, the first time onCreate touches it.
     */
    private val presenter: ChangePassContract.Presenter by inject()
    private val dialogProvider: DialogProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass)

        // The view is set before initialize, so any callback the presenter makes during initialize
        // already reaches this activity.
        presenter.view = this
        presenter.initialize()

        ivBack.setOnClickListener({ onBackPressed() })

        // The texts always go in the same order (old, new, repeat), matching the keyboard action
        // on the last field.
        btnSave.setOnClickListener { presenter.changePass(itPassOld.getText(), itPass.getText(), itPassRepeat.getText()) }

        // A password text field that moves focus to the new-password field when its keyboard
        // action fires.
        itPassOld.setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT, "Enter your password")
        itPassOld.setInputTextListener(object : InputTextView.InputTextListener {
            override fun onImeAction() {
                itPass.requestFocus()
            }
        })

        itPass.setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT, "Enter your new password")
        itPass.setInputTextListener(object : InputTextView.InputTextListener {
            override fun onImeAction() {
                itPassRepeat.requestFocus()
            }
        })

        // Declared with IME_ACTION_NEXT like the others, but its listener submits the form instead
        // of moving focus.
        itPassRepeat.setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT, "Repeat your new password")
        itPassRepeat.setInputTextListener(object : InputTextView.InputTextListener {
            override fun onImeAction() {
                presenter.changePass(itPassOld.getText(), itPass.getText(), itPassRepeat.getText())
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the loading dialog whenever the activity pauses, so it is not left showing
        // after the screen loses the foreground.
        hideLoading()
    }

    /**
     * Green dots while the VPN is connected, blue otherwise.
     */
    override fun setVpnState(isConnected: Boolean) {
        if (isConnected) {
            ivBackground.setImageResource(R.drawable.dots_green)
        } else {
            ivBackground.setImageResource(R.drawable.dots_blue)
        }
    }

    /**
     * The keyboard is hidden before finish, and RESULT_OK lets the calling screen know the change
     * succeeded.
     */
    override fun onPasswordChanged() {
        hideKeyboard()

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun hideKeyboard() {
        // The service is looked up through the application context. The token comes from whichever
        // view currently has focus, and may be null if none does.
        val imm = applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    override fun showLoading() {
        dialogProvider.showLoadingDialog(supportFragmentManager)
    }

    override fun hideLoading() {
        dialogProvider.hideLoadingDialog(supportFragmentManager)
    }

    /**
     * The only alert that shows a message passed in by the caller. The validation alerts below map
     * each case to a fixed string resource, and every alert uses R.string.error as its title.
     */
    override fun showError(msg: String) {
        dialogProvider.showAlertDialog(getString(R.string.error), msg, this)
    }

    override fun showEmptyPass() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.empty_password), this)
    }

    override fun showCurrentPassInvalid() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.wrong_current_pass), this)
    }

    override fun showPassToShort() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.password_to_short), this)
    }

    override fun showInvalidPass() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.invalid_regex_symbols), this)
    }

    override fun showPassInvalidConfirm() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.invalid_confirm), this)
    }
}
