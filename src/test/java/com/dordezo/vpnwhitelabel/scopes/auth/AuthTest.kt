package com.dordezo.vpnwhitelabel.scopes.auth

import android.view.View
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProviderManager
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.vpnwhitelabel.Host
import com.dordezo.vpnwhitelabel.utils.VpnStringProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun startShowsEmailEntry() {
        val host = Host().launch()
        assertNotNull(StandAloneContext.koinContext)
        assertNotNull(VPNUFacade.getInstance().vpnuConfigurator)
        assertTrue(KSStringProviderManager.getInstance().stringProvider is VpnStringProvider)
        host.until { host.view<View>("tvCopyright").isShown }
        assertTrue(host.view<View>("itEmail").isShown && host.view<View>("btnContinue").isShown)
        assertEquals("©${Calendar.getInstance().get(Calendar.YEAR)} Sample Company", host.text("tvCopyright"))
    }
}
