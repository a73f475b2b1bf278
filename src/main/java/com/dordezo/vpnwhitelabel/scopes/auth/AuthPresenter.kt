/*
 * Drives the authentication screen by validating the typed email and passwords locally, then
 * asking the VPN SDK repository to look up, log in, register or reset the user. Each remote call
 * runs on the io scheduler and delivers its result on the Android main thread, so view updates
 * happen there. A successful login or registration stores the credentials in UserInfoRepository,
 * and initialize later reads them to log in automatically. On most failures the presenter checks
 * connectivity: with a network it shows the error message, and without one it shows an alert whose
 * button repeats the same call with the same arguments.
 */
package com.dordezo.vpnwhitelabel.scopes.auth

import android.content.DialogInterface
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.NetworkProvider
import com.dordezo.vpnwhitelabel.utils.Storage
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class AuthPresenter(private val sdkRep: VpnSdkRepository,
                    private val userInfoRep: UserInfoRepository,
                    private val networkProvider: NetworkProvider,
                    private val storage: Storage) : AuthContract.Presenter {


    /**
     * Must be assigned before any other method runs, because every method calls view and reading
     * an unset lateinit property throws.
     */
    override lateinit var view: AuthContract.View

    private val VALID_EMAIL_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,255}$", Pattern.CASE_INSENSITIVE)
    /**
     * Accepts only printable ASCII from space to tilde, at least 8 characters long; the
     * case-insensitive flag changes nothing for this character range.
     */
    private val VALID_PASS_REGEX = Pattern.compile("^[ -~]{8,}$", Pattern.CASE_INSENSITIVE)

    override fun initialize() {
        view.setInputsState(AuthContract.View.InputsState.SPLASH)


        // A saved login pre-fills the email field; an empty value leaves the field untouched.
        val savedLogin = storage.getString(Constants.USER_LOGIN)
        if (savedLogin.isNotEmpty()) {
            view.setEmail(savedLogin)
        }

        // defer delays the credential check until subscription, so it runs on the io thread rather
        // than on the caller's thread.
        Single.defer { Single.just(userInfoRep.userHasCredentials()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    if (it) {
                        // Auto-login goes through authUser, so stored credentials get the same
                        // validation, loading and error handling as typed ones.
                        authUser(userInfoRep.getUserCredentials().login, userInfoRep.getUserCredentials().password)
                    } else {
                        view.setInputsState(AuthContract.View.InputsState.START)
                    }
                } ,{
                    // A failure while reading credentials is handled the same as having none.
                    view.setInputsState(AuthContract.View.InputsState.START)
                })
    }

    override fun isUserExist(email: String) {
        if (!validateEmail(email)) return

        view.showLoading()

        sdkRep.isUserExistAsync(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    view.hideLoading()
                    if (it) {
                        view.setInputsState(AuthContract.View.InputsState.LOGIN)
                    } else {
                        view.setInputsState(AuthContract.View.InputsState.REGISTER)
                    }
                } , {
                    view.hideLoading()
                    // Connectivity is checked only after a failure, to choose between showing the
                    // server error and offering a retry.
                    if (networkProvider.isNetworkAvailable()) {
                        view.showError(it.message.toString())
                        view.setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
                    } else {
                        // The retry re-enters isUserExist, so validation and the loading indicator
                        // run again.
                        view.showNoNetworkAlert(DialogInterface.OnClickListener { dialogInterface, i -> isUserExist(email) })
                    }
                })
    }

    override fun authUser(email: String, pass: String) {
        if (!validateEmail(email)) return
        // Login only requires a non-empty password, so a password that would fail the registration
        // rules is still sent to the server.
        if (!validatePass(pass)) return

        view.showLoading()

        sdkRep.authAsync(email, pass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    // Credentials are saved only after the server accepts them, which lets the
                    // next initialize log in automatically.
                    userInfoRep.saveUserCredentials(email, pass)
                    view.hideLoading()
                    view.showVpnScreen()
                } , {
                    view.hideLoading()
                    if (networkProvider.isNetworkAvailable()) {
                        val error = it as KSException
                        // For this response code the message is used as a format string with the
                        // email inserted; other errors show the message unchanged.
                        if (error.response.responseCode == KSResponse.KS_LOGIN_ATTEMPTS_EXCEEDED_SERV) {
                            view.showError(String.format(it.message.toString(), email))
                        } else {
                            view.showError(it.message.toString())
                        }
                        // The view is set to START_KEYBOARD and then to LOGIN, so it ends in
                        // LOGIN.
                        view.setInputsState(AuthContract.View.InputsState.START_KEYBOARD)
                        view.setInputsState(AuthContract.View.InputsState.LOGIN)
                    } else {
                        view.showNoNetworkAlert(DialogInterface.OnClickListener { dialogInterface, i -> authUser(email, pass) })
                    }
                })
    }

    override fun registerUser(email: String, pass: String, passRepeat: String, isMarketingEmail: Boolean, isTermsChecked: Boolean) {
        if (!validateEmail(email)) return
        if (!validatePass(pass, passRepeat)) return

        // Terms are checked after the field validations, so a bad email or password is reported
        // before the terms alert.
        if (!isTermsChecked) {
            view.showTermsAlert()
            return
        }

        view.showLoading()

        sdkRep.registerAsync(email, pass, isMarketingEmail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.hideLoading()
                    userInfoRep.saveUserCredentials(email, pass)
                    view.showVpnScreen()

                }, {
                    view.hideLoading()
                    if (networkProvider.isNetworkAvailable()) {
                        view.showError(it.message.toString())
                        view.setInputsState(AuthContract.View.InputsState.REGISTER)
                    } else {
                        view.showNoNetworkAlert(DialogInterface.OnClickListener { dialogInterface, i -> registerUser(email, pass, passRepeat, isMarketingEmail, isTermsChecked) })
                    }
                })
    }

    /**
     * Sends the request with the email as given; any failure shows its message, with no
     * connectivity check or retry alert.
     */
    override fun forgotPass(email: String) {
        view.showLoading()

        sdkRep.forgotPassAsync(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    view.hideLoading()
                    view.showEmailRecoveryAlert()
                } , {
                    view.hideLoading()
                    view.showError(it.message.toString())
                })
    }

    private fun validateEmail(email: String): Boolean {
        if (email.isEmpty() || !isEmailValid(email)) {
            view.showInvalidEmail()
            return false
        }
        return true
    }


    /**
     * This method like "validatePass" but without test pass using symbols regular
     * Use for "LOGIN" state of authentication
     */
    private fun validatePass(pass: String): Boolean {
        if (pass.isEmpty()) {
            view.showEmptyPass()
            return false
        }
        return true
    }

    /**
     * This method like "validatePass" but full test pass using symbols regular
     * Use for "REGISTER" state of authentication
     */
    private fun validatePass(pass: String, passRepeat: String): Boolean {
        // Checks stop at the first failure: "abc" reports too short, "abcdefgé" (8 characters)
        // reports invalid, and "abcdefgh" with repeat "abcdefgi" reports a mismatch.
        if (pass.length < 8) {
            view.showPassToShort()
            return false
        }
        if (!isPassValid(pass)) {
            view.showInvalidPass()
            return false
        }
        if (pass != passRepeat) {
            view.showPassInvalidConfirm()
            return false
        }
        return true
    }

    private fun isPassValid(passStr: String): Boolean {
        val matcher = VALID_PASS_REGEX.matcher(passStr)
        // The trim comparison rejects spaces at either end that the regex would allow, so "pass
        // word" passes while " password" fails.
        return matcher.matches() && passStr.trim { it <= ' ' } == passStr
    }

    private fun isEmailValid(emailStr: String): Boolean {
        val matcher = VALID_EMAIL_REGEX.matcher(emailStr)
        return matcher.matches()
    }
}
