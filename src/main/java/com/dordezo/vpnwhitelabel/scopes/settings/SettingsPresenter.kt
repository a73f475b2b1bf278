/*
 * Backs the settings screen: it fills the view with the account's email and time left, signs the
 * user out, and builds the diagnostic text for support messages. The view must be assigned before
 * initialize or logout is called. Storage is shared with composeSupportText, which reads the login
 * that logout puts back after wiping everything else.
 */
package com.dordezo.vpnwhitelabel.scopes.settings

import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.AppInfoProvider
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.Storage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class SettingsPresenter(private val storage: Storage,
                        private val sdkRepository: VpnSdkRepository,
                        private val appInfoProvider: AppInfoProvider): SettingsContract.Presenter {

    /**
     * Lateinit, so calling initialize or logout before the view assigns itself throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var view: SettingsContract.View

    override fun initialize() {
        view.setInfo(sdkRepository.userEmail, sdkRepository.accountStatus.timeLeftString)
    }

    override fun logout() {
        // Read from the SDK before the wipe, so the value written back under USER_LOGIN is the
        // SDK's email rather than what storage held.
        val login = sdkRepository.userEmail
        // keep the login and favourite servers across the storage wipe
        val fav = storage.getSet(Constants.FAVORITE_SERVERS_SET)
        // Everything is cleared first and only the two values read above are written back, so any
        // other key is lost on logout.
        storage.clearAll()
        storage.putString(Constants.USER_LOGIN, login)
        storage.putSet(Constants.FAVORITE_SERVERS_SET, fav)
        // The logout call runs on the io scheduler with empty callbacks, and view.logout below
        // runs at once without waiting for it to finish.
        sdkRepository.logoutAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
        view.logout()
    }

    override fun composeSupportText(): String {
        // Starts with three line breaks, followed by eight "Label: value" lines. The account is
        // read from USER_LOGIN in storage, and the language is the default locale, for example
        // "en_US".
        var text = String.format("\n\n\nAccount: %s\nDevice: %s\nAndroid version: %s\nApp version: %s\nLanguage: %s\nProtocol: %s\nIP Address: %s\nCountry: %s",
                storage.getString(Constants.USER_LOGIN),
                appInfoProvider.deviceName(),
                appInfoProvider.OsVersion(),
                appInfoProvider.appVersion(),
                Locale.getDefault().toString(),
                sdkRepository.accountStatus.prefferedProtocol,
                sdkRepository.accountStatus.realIP,
                sdkRepository.accountStatus.country
        )
        // The VPN IP and region lines are added only while connected.
        if (sdkRepository.isConnected) {
            text += String.format("\nVPN IP Address: %s\nVPN Server: %s",sdkRepository.accountStatus.serverIP, sdkRepository.accountStatus.vpnRegionDescription)
        }
        return text
    }
}
