package com.dordezo.vpnwhitelabel.sdk

import android.content.Intent
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.VPNUService
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.scopes.auth.AuthActivity
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationClickTest {
    @Test
    fun notificationTapOpensTheAuthScreenOnlyWithStoredCredentials() {
        val host = Host().startBackend().launch()
        val auth = host.until { host.top is AuthActivity }.top
        // Without stored credentials: the broadcast that VPNUService's notification sends does nothing.
        host.app.sendBroadcast(Intent(VPNUService.ON_NOTIFICATION_CLICK_ACTION).setPackage(host.app.packageName))
        assertSame(auth, host.settle().top)
        // Signed in, the VPN screen starts the service, whose notification is tapped.
        host.signIn("demo@example.com", "demo1234").settle().tapNotification().until { host.top is AuthActivity }
    }
}
