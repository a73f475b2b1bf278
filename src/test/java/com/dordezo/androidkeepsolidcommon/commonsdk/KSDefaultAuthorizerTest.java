/*
 * Checks authorizer calls against the signed-in backend replacement: signing out, resending the
 * confirmation mail, and listing teams with their servers.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;

import java.util.List;

import org.junit.Test;

/**
 * The authorizer's calls that no screen makes, against the backend replacement.
 */
public class KSDefaultAuthorizerTest extends SignedInTestBase {

    private KSAuthorizer authorizer() {
        return facade.getAuthorizer();
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        // After signOut the session should be gone, so the session call below must throw.
        assertTrue(host.call(() -> authorizer().signOut()));

        try {
            host.call(() -> facade.getAccountManager().getUserInfo());
            fail("signed out");
        } catch (KSException e) {
            // 3001 is the code that the transport test maps to "You are not signed in."
            assertEquals(3001, e.getResponse().getResponseCode());
        }
    }

    @Test
    public void confirmationMailIsResentForAnUnconfirmedAccount() throws Exception {
        // The login is one that the backend replacement holds as unconfirmed; the call only has to
        // report success.
        assertTrue(host.call(() -> authorizer().resendConfirmationEmailForLogin("expired@example.com")));
    }

    @Test
    public void teamsComeWithTheirServers() throws Exception {
        List<Team> teams = host.call(() -> authorizer().getUserTeams());

        assertEquals(1, teams.size());
        assertEquals("Demo team", teams.get(0).getName());
        // The servers keep the backend's order, Germany first and then United Kingdom.
        assertEquals("Germany", teams.get(0).getServers().get(0).getName());
        assertEquals("United Kingdom", teams.get(0).getServers().get(1).getName());
    }
}
