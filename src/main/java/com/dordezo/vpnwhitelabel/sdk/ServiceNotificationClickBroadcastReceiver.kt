/*
 * Handles the SDK's notification-click broadcast. On the configurator's click action it checks for
 * stored credentials on an IO thread, then switches to the main thread and opens the auth screen
 * through Router when they exist. Any other action is ignored. An error in the lookup ends the
 * chain with no action.
 */
package com.dordezo.vpnwhitelabel.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator
import com.dordezo.vpnwhitelabel.app.Router

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.koin.KoinContext
import org.koin.standalone.StandAloneContext

class ServiceNotificationClickBroadcastReceiver : BroadcastReceiver() {
    /**
     * Resolved once, at the first broadcast, so Koin must already be started by then (a host may
     * construct manifest receivers before Application.onCreate).
     */
    val userInfoRep: UserInfoRepository by lazy { (StandAloneContext.koinContext as KoinContext).get<UserInfoRepository>() }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            VPNUConfigurator.ON_NOTIFICATION_CLICK_ACTION -> {
                // defer postpones the credential read, including the first lazy Koin lookup, until
                // subscription, so that it runs on the io scheduler and not on the receiver's main
                // thread.
                Single.defer { Single.just(userInfoRep.userHasCredentials()) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // This is true only when both the saved login and the saved password are
                        // non-empty.
                        if (it) {
                            Router.showAuthScreen(context)
                        }
                    }, { })
            }
        }
    }
}
