package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dordezo.androidkeepsolidcommon.commonsdk.SignedInTestBase;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.List;

import org.junit.Test;

/**
 * The servers manager's streaming list, which no screen asks for, against the backend replacement.
 */
public class VPNUServersManagerTest extends SignedInTestBase {

    @Test
    public void streamingServersAreTheStreamServersOfTheList() throws Exception {
        List<VPNUServer> servers = host.call(() -> facade.getServersManager().getStreamingServers());

        assertEquals(1, servers.size());
        assertEquals("us-stream", servers.get(0).getRegion());
        assertTrue(servers.get(0).isStreaming());
        // Loading the servers again leaves the list already handed out as it was.
        VPNUServer first = servers.get(0);
        host.call(() -> facade.getServersManager().getServers());
        assertSame(first, servers.get(0));
    }
}
