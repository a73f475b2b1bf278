/*
 * Checks a password change on the device, then sends it through the VPN SDK repository on an IO
 * thread and hands results to the view on the main thread. The stored password that the
 * old-password check compares against is loaded at construction. view must be assigned before
 * initialize or changePass, since both call it.
 */
package com.dordezo.vpnwhitelabel.scopes.settings.password

import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.Storage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

class ChangePassPresenter(val sdkRepository: VpnSdkRepository, val storage: Storage,
                          val userInfoRep: UserInfoRepository) : ChangePassContract.Presenter {

    /**
     * Being lateinit, reading it before assignment throws rather than returning null.
     */
    override lateinit var view: ChangePassContract.View
    private var currentPass = ""
    /**
     * Printable ASCII from space to tilde, at least eight characters; a password containing a tab
     * or an accented letter fails.
     */
    private val VALID_PASS_REGEX = Pattern.compile("^[ -~]{8,}\$", Pattern.CASE_INSENSITIVE)

    init {
        // Caches the stored password so the old password is checked locally before any server
        // call; errors while loading are dropped. Until it loads, any old password counts as wrong.
        userInfoRep.getUserCredentialsAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    this.currentPass = user.password
                }, {})
    }

    override fun initialize() {
        view.setVpnState(sdkRepository.isConnected)
    }

    override fun changePass(oldPass: String, newPass: String, newPassRepeat: String) {
        // A rejected input has already shown its message, so it only stops here.
        if (isPassRejected(oldPass, newPass, newPassRepeat)) {
            return
        }

        view.showLoading()

        sdkRepository.changePassAsync(oldPass, newPass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A false result from the server only hides loading; the new password is saved
                    // locally only on true.
                    if (it) {
                        userInfoRep.saveUserPass(newPass)
                        view.onPasswordChanged()
                    }
                    view.hideLoading()
                }, { error ->
                    view.showError(error.message.toString())
                    view.hideLoading()
                })
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message shows. The
     * parameter currentPass shadows the cached field, hence this.currentPass.
     */
    private fun isPassRejected(currentPass: String, newPass: String, confirmPass: String): Boolean {

        if (currentPass.isEmpty()) {
            view.showEmptyPass()
            return true
        } else if (currentPass != this.currentPass) {
            view.showCurrentPassInvalid()
            return true
        } else if (newPass.length < 8) {
            view.showPassToShort()
            return true
        } else if (!isPassValid(newPass)) {
            view.showInvalidPass()
            return true
        } else if (newPass != confirmPass) {
            view.showPassInvalidConfirm()
            return true
        }

        return false
    }

    // Valid only if the pattern matches and there is no leading or trailing whitespace
    private fun isPassValid(passStr: String): Boolean {
        if (VALID_PASS_REGEX.matcher(passStr).matches()) {
            var start = 0
            var end = passStr.length - 1
            var startFound = false

            while (start <= end) {
                // Any character at or below space counts as whitespace, but the regex admits only
                // space itself from that range.
                val isStartSpace = passStr[if (!startFound) start else end] <= ' '
                if (!startFound) {
                    if (!isStartSpace) {
                        startFound = true
                    } else {
                        start++
                    }
                } else if (!isStartSpace) {
                    break
                } else {
                    end--
                }
            }

            // Equal only when nothing was trimmed: for " abcdefgh", start becomes 1, the substring
            // differs, and the password is rejected.
            return (passStr.subSequence(start, end + 1).toString() == passStr)
        }
        return false
    }
}
