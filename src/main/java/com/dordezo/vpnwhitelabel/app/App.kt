/*
 * Sets up process-wide services when the application starts: Koin dependency injection first, then
 * the VPN SDK facade, then the shared string provider.
 */
package com.dordezo.vpnwhitelabel.app

import android.app.Application
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProviderManager
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.utils.VpnStringProvider
import org.koin.android.ext.android.startKoin

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin(this, listOf(appModule))
        // The application id and secret come from string resources, and the version argument is
        // the literal "1.0".
        VPNUFacade.getInstance().prepare(applicationContext, getString(R.string.vpnu_sdk_application_id),
            getString(R.string.vpnu_sdk_application_secret), "1.0")
        KSStringProviderManager.getInstance().init(VpnStringProvider())
    }
}
