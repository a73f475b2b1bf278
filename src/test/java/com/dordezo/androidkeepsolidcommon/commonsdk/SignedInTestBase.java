package com.dordezo.androidkeepsolidcommon.commonsdk;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.vpnwhitelabel.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's backend replacement through the Host and signs in to the demo account through
 * the SDK, as the app does, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTestBase {
    protected final VPNUFacade facade = VPNUFacade.getInstance();
    protected Host host;

    @Before
    public void signIn() throws Exception {
        host = new Host().startBackend();
        host.call(() -> facade.getAuthorizer().authorizeWithLogin("demo@example.com", "demo1234"));
    }
}
