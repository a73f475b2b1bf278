/*
 * Runs the sign-in and sign-up screen as the AuthContract.View side of a presenter pair. onCreate
 * wires the email and password fields and the buttons so that they forward the entered email,
 * passwords and checkbox values to the injected presenter. setInputsState, setEmail and the
 * show/hide methods are what the presenter can reach through its view reference. One field,
 * currentInputsState, is shared by all of this: it picks which views are visible, decides what the
 * Continue button and each keyboard action do, and guards delayed layout work. Alerts and the
 * loading dialog all go through the injected DialogProvider.
 */
package com.dordezo.vpnwhitelabel.scopes.auth

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProviderManager
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.StringUtils
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.app.Router
import com.dordezo.vpnwhitelabel.ui.InputTextView
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import org.koin.android.ext.android.inject
import java.util.Calendar

class AuthActivity : AppCompatActivity(), AuthContract.View {
    /**
     * Both dependencies are resolved lazily by Koin on first access, so the presenter is created
     * when onCreate assigns presenter.view.
     */
    private val presenter by inject<AuthContract.Presenter>()
    private val dialogProvider by inject<DialogProvider>()

    /**
     * Starts at SPLASH and changes only in setInputsState, which assigns it after the views for
     * the new state are set up; listeners and delayed tasks read it to decide what to do.
     */
    private var currentInputsState = AuthContract.View.InputsState.SPLASH


    /**
     * The presenter receives this activity as its view before any listener can fire, and
     * presenter.initialize() runs only after every field, listener and text is configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        presenter.view = this

        // The email field's keyboard action only asks the presenter whether the user exists while
        // in START_KEYBOARD; in LOGIN or REGISTER the same action does nothing here.
        findViewById<InputTextView>(R.id.itEmail).setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, getString(R.string.enter_email_hint))
        findViewById<InputTextView>(R.id.itEmail).setInputTextListener(object : InputTextView.InputTextListener {
            override fun onImeAction() {
                if (currentInputsState == AuthContract.View.InputsState.START_KEYBOARD) {
                    presenter.isUserExist(findViewById<InputTextView>(R.id.itEmail).getText())
                }
            }

            override fun onTextChange(text: String) {
                // Clearing the email, for example after a LOGIN or REGISTER layout was shown,
                // drops the screen back to the email-only START_KEYBOARD layout and keeps focus in
                // the field.
                if (text.isEmpty()) {
                    setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
                    findViewById<InputTextView>(R.id.itEmail).requestFocus()
                }
            }

            override fun onInputStart() {
                setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
            }
        })

        // Both password fields combine TYPE_CLASS_TEXT with the password variation, while the
        // email field passes only the email variation flag to setParams.
        findViewById<InputTextView>(R.id.itPass).setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT, getString(R.string.enter_pass_hint))
        findViewById<InputTextView>(R.id.itPass).setInputTextListener(object : InputTextView.InputTextListener {
            override fun onInputStart() {
                super.onInputStart()
            }

            override fun onTextChange(text: String) {
                super.onTextChange(text)
            }

            // The action on the first password field submits the login in LOGIN but only moves
            // focus to the repeat field in REGISTER, where the full submit goes through the
            // Continue button.
            override fun onImeAction() {
                if (currentInputsState == AuthContract.View.InputsState.LOGIN) {
                    presenter.authUser(findViewById<InputTextView>(R.id.itEmail).getText(),
                            findViewById<InputTextView>(R.id.itPass).getText())
                } else if (currentInputsState == AuthContract.View.InputsState.REGISTER) {
                    findViewById<InputTextView>(R.id.itPassRepeat).requestFocus()
                }
            }
        })

        findViewById<InputTextView>(R.id.itPassRepeat).setParams(EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT, getString(R.string.repeat_pass_hint))
        findViewById<InputTextView>(R.id.itPassRepeat).setInputTextListener(object : InputTextView.InputTextListener {
            override fun onInputStart() {
                super.onInputStart()
            }

            override fun onTextChange(text: String) {
                super.onTextChange(text)
            }

            // After the repeat field, the keyboard is hidden and focus goes to the terms checkbox,
            // so the user must still press Continue to register.
            override fun onImeAction() {
                if (currentInputsState == AuthContract.View.InputsState.REGISTER) {
                    hideKeyboard()
                    findViewById<CheckBox>(R.id.cbTermsAgree).requestFocus()
                }
            }
        })

        // Back always returns to the START layout, which the START branch of setInputsState
        // applies after its own delay.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            setInputsState(AuthContract.View.InputsState.START)
        }

        // Continue is a state machine keyed on currentInputsState; SPLASH falls into the empty
        // else branch and does nothing.
        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            when (currentInputsState) {
                // With an empty email only the keyboard layout is shown; with text, the layout
                // switches first and then the existence check runs on that email.
                AuthContract.View.InputsState.START -> {
                    if (findViewById<InputTextView>(R.id.itEmail).getText().isEmpty()) {
                        setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
                    } else {
                        setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
                        presenter.isUserExist(findViewById<InputTextView>(R.id.itEmail).getText())
                    }
                }
                AuthContract.View.InputsState.START_KEYBOARD -> presenter.isUserExist(findViewById<InputTextView>(R.id.itEmail).getText())
                AuthContract.View.InputsState.LOGIN -> presenter.authUser(findViewById<InputTextView>(R.id.itEmail).getText(), findViewById<InputTextView>(R.id.itPass).getText())
                // Registration passes both passwords and both checkbox values raw; the show*
                // alerts below, such as showTermsAlert and showPassInvalidConfirm, are the view's
                // way of reporting rejected input.
                AuthContract.View.InputsState.REGISTER -> presenter.registerUser(findViewById<InputTextView>(R.id.itEmail).getText(), findViewById<InputTextView>(R.id.itPass).getText(),
                        findViewById<InputTextView>(R.id.itPassRepeat).getText(), findViewById<CheckBox>(R.id.cbEmailsAgree).isChecked(), findViewById<CheckBox>(R.id.cbTermsAgree).isChecked())
                else -> {}
            }
        }

        findViewById<Button>(R.id.btnForgotPass).setOnClickListener {
            presenter.forgotPass(findViewById<InputTextView>(R.id.itEmail).getText())
        }

        // The year comes from the device clock at creation, e.g. a device set to 2030 shows ©2030
        // followed by the company name from the shared string provider.
        findViewById<TextView>(R.id.tvCopyright).text = "©" + (Calendar.getInstance().get(Calendar.YEAR)) + " " + KSStringProviderManager.getInstance().stringProvider.companyName

        // LinkMovementMethod is what makes links inside the HTML terms text respond to taps.
        findViewById<TextView>(R.id.tvTermsAgree).movementMethod = LinkMovementMethod.getInstance()
        // The agreement string is HTML; this swaps one literal color code for another before
        // parsing, and a string without that exact code is shown unchanged.
        val replaceText = StringUtils.getStringById(applicationContext, R.string.S_AGREE_WITH_AGREEMENTS_GDPR).replace("#00aaff", "#64a1fe", false)
        findViewById<TextView>(R.id.tvTermsAgree).text = Html.fromHtml(replaceText)

        presenter.initialize()
    }

    /**
     * The 500 ms delay lets the layout settle before touching the keyboard; SPLASH and START keep
     * it hidden, every other state asks for it.
     */
    override fun onResume() {
        super.onResume()
        findViewById<LinearLayout>(R.id.llInputs).postDelayed({
            if (currentInputsState == AuthContract.View.InputsState.SPLASH
                    || currentInputsState == AuthContract.View.InputsState.START) {
                hideKeyboard()
            } else {
                showKeyboard()
            }
        }, 500)
    }

    /**
     * The loading dialog is dismissed whenever the activity leaves the foreground, for example
     * when showVpnScreen starts the next screen.
     */
    override fun onPause() {
        super.onPause()

        hideLoading()
    }

    /**
     * Each branch sets the visibility of the same group of views, so the result does not depend on
     * the previous state; all branches except START change the layout immediately.
     */
    override fun setInputsState(state: AuthContract.View.InputsState) {
        when (state) {
            // SPLASH hides every input and button and shows only the company sign.
            AuthContract.View.InputsState.SPLASH -> {
                hideKeyboard()

                findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.GONE
                findViewById<TextView>(R.id.tvCopyright).visibility = View.GONE
                findViewById<InputTextView>(R.id.itEmail).visibility = View.GONE
                findViewById<InputTextView>(R.id.itPass).visibility = View.GONE
                findViewById<InputTextView>(R.id.itPassRepeat).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llTermsAgree).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llEmailsAgree).visibility = View.GONE
                findViewById<Button>(R.id.btnContinue).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llCompanySign).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnForgotPass).visibility = View.GONE
            }
            AuthContract.View.InputsState.START -> {
                hideKeyboard()

                // START applies its layout 200 ms later, and the company sign appears 300 ms after
                // that, so about 500 ms after the call. A state change made inside that window
                // skips these delayed changes.
                findViewById<ScrollView>(R.id.svInputs).postDelayed({
                    // currentInputsState has already been set to START by the time this runs, so
                    // the check only fails if another state was applied within the 200 ms.
                    if (currentInputsState != AuthContract.View.InputsState.START) return@postDelayed
                    val lp = findViewById<LinearLayout>(R.id.llInputs).layoutParams as FrameLayout.LayoutParams
                    lp.gravity = Gravity.BOTTOM
                    findViewById<LinearLayout>(R.id.llInputs).layoutParams = lp
                    findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.GONE
                    findViewById<TextView>(R.id.tvCopyright).visibility = View.VISIBLE
                    findViewById<InputTextView>(R.id.itEmail).visibility = View.VISIBLE
                    findViewById<InputTextView>(R.id.itPass).visibility = View.GONE
                    findViewById<InputTextView>(R.id.itPassRepeat).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llTermsAgree).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llEmailsAgree).visibility = View.GONE
                    findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnForgotPass).visibility = View.GONE

                    findViewById<LinearLayout>(R.id.llCompanySign).postDelayed({
                        if (currentInputsState != AuthContract.View.InputsState.START) return@postDelayed
                        findViewById<LinearLayout>(R.id.llCompanySign).visibility = View.VISIBLE
                    }, 300)
                }, 200)
            }
            // Moving the inputs block to the top leaves room for the on-screen keyboard below the
            // email field.
            AuthContract.View.InputsState.START_KEYBOARD -> {
                val lp = findViewById<LinearLayout>(R.id.llInputs).layoutParams as FrameLayout.LayoutParams
                lp.gravity = Gravity.TOP
                findViewById<LinearLayout>(R.id.llInputs).layoutParams = lp
                findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCopyright).visibility = View.GONE
                findViewById<InputTextView>(R.id.itEmail).visibility = View.VISIBLE
                findViewById<InputTextView>(R.id.itPass).visibility = View.GONE
                findViewById<InputTextView>(R.id.itPassRepeat).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llTermsAgree).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llEmailsAgree).visibility = View.GONE
                findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llCompanySign).visibility = View.GONE
                findViewById<Button>(R.id.btnForgotPass).visibility = View.GONE

                findViewById<TextView>(R.id.tvContent).setText(R.string.enter_your_email)
                findViewById<Button>(R.id.btnContinue).setText(R.string.btn_continue)
            }
            // Entering LOGIN always clears the password field and focuses it, so a password from
            // an earlier attempt is never reused.
            AuthContract.View.InputsState.LOGIN -> {
                findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCopyright).visibility = View.GONE
                findViewById<InputTextView>(R.id.itEmail).visibility = View.VISIBLE
                findViewById<InputTextView>(R.id.itPass).visibility = View.VISIBLE
                findViewById<InputTextView>(R.id.itPassRepeat).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llTermsAgree).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llEmailsAgree).visibility = View.GONE
                findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llCompanySign).visibility = View.GONE
                findViewById<Button>(R.id.btnForgotPass).visibility = View.VISIBLE

                // Focus is requested before the text is cleared; both target the password field.
                findViewById<InputTextView>(R.id.itPass).requestFocus()
                findViewById<InputTextView>(R.id.itPass).setText("")

                findViewById<TextView>(R.id.tvContent).setText(R.string.sign_in)
                findViewById<Button>(R.id.btnContinue).setText(R.string.sign_in)
            }
            // REGISTER clears both password fields and shows the two agreement rows whose
            // checkboxes the Continue button reads.
            AuthContract.View.InputsState.REGISTER -> {
                findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCopyright).visibility = View.GONE
                findViewById<InputTextView>(R.id.itEmail).visibility = View.VISIBLE
                findViewById<InputTextView>(R.id.itPass).visibility = View.VISIBLE
                findViewById<InputTextView>(R.id.itPassRepeat).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llTermsAgree).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llEmailsAgree).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llCompanySign).visibility = View.GONE
                findViewById<Button>(R.id.btnForgotPass).visibility = View.GONE

                findViewById<InputTextView>(R.id.itPass).requestFocus()
                findViewById<InputTextView>(R.id.itPass).setText("")
                findViewById<InputTextView>(R.id.itPassRepeat).setText("")

                findViewById<TextView>(R.id.tvContent).setText(R.string.create_account)
                findViewById<Button>(R.id.btnContinue).setText(R.string.btn_create)
            }
        }

        // Assigned after the branch runs, so code inside the branch still sees the previous state,
        // while the delayed START tasks see the new one.
        currentInputsState = state
    }

    /**
     * Only the field text changes; the layout state stays as it is.
     */
    override fun setEmail(email: String) {
        findViewById<InputTextView>(R.id.itEmail).setText(email)
    }

    /**
     * The soft keyboard is requested for the email field whatever the current state is.
     */
    private fun showKeyboard() {
        (applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(findViewById<InputTextView>(R.id.itEmail), 0)
    }

    /**
     * Uses the window token of whichever view has focus at the time of the call.
     */
    private fun hideKeyboard() {
        val inputManager = applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * finish() removes the auth screen, so Back from the next screen does not return here.
     */
    override fun showVpnScreen() {
        Router.showVpnScreen(this)
        finish()
    }

    /**
     * The dialog is shown through the support fragment manager, and hideLoading removes it through
     * the same manager.
     */
    override fun showLoading() {
        dialogProvider.showLoadingDialog(supportFragmentManager)
    }

    override fun hideLoading() {
        dialogProvider.hideLoadingDialog(supportFragmentManager)
    }

    /**
     * Only this alert has a second button, labelled try again, whose click goes to the caller's
     * listener.
     */
    override fun showNoNetworkAlert(actionListener: DialogInterface.OnClickListener) {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.no_network), this, getString(R.string.try_again), actionListener)
    }

    /**
     * Shows the given message unchanged under the error title.
     */
    override fun showError(msg: String) {
        dialogProvider.showAlertDialog(getString(R.string.error), msg, this)
    }

    /**
     * The terms, recovery and invalid-email alerts use the information title; the password alerts
     * use the error title.
     */
    override fun showTermsAlert() {
        dialogProvider.showAlertDialog(getString(R.string.information), getString(R.string.agree_terms_error), this)
    }

    override fun showEmailRecoveryAlert() {
        dialogProvider.showAlertDialog(getString(R.string.information), getString(R.string.recovery_pass_dialog), this)
    }

    override fun showInvalidEmail() {
        dialogProvider.showAlertDialog(getString(R.string.information), getString(R.string.invalid_email), this)
    }

    /**
     * The empty, too-short, invalid-symbol and mismatch password alerts each show one fixed string
     * and carry no details about the input.
     */
    override fun showEmptyPass() {
        dialogProvider.showAlertDialog(getString(R.string.error), getString(R.string.empty_password), this)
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
