package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenVpnManagementThreadTest {

    private static OpenVpnManagementThread thread(Path socket) {
        return new OpenVpnManagementThread(null, new OpenVpnServiceConfiguration(null, null, null,
                socket.toString(), null, null, null, null, false, null));
    }

    @Test
    public void processStatesBecomeStatusCodes() throws Exception {
        Path socket = Files.createTempDirectory("mgmt").resolve("socket");
        OpenVpnManagementThread management = thread(socket);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        management.setStatusChangedListener(status -> codes.add(status.getStatusCode()));
        management.openManagementInterface();
        Thread run = new Thread(management);
        run.start();
        String[] states = {"CONNECTING", "WAIT", "RESOLVE", "TCP_CONNECT", "RECONNECTING", "AUTH",
                "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED", "EXITING"};
        // The process's side: it connects as management-client, is told "state on", and reports.
        try (SocketChannel process = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            process.connect(UnixDomainSocketAddress.of(socket));
            ByteBuffer command = ByteBuffer.allocate(9);
            while (command.hasRemaining()) process.read(command);
            assertEquals("state on\n", new String(command.array(), StandardCharsets.UTF_8));
            for (String state : states) {
                process.write(ByteBuffer.wrap((">STATE:1," + state + ",,,\n").getBytes(StandardCharsets.UTF_8)));
            }
        }
        run.join(10000);
        assertEquals(List.of(2, 2, 2, 2, 2, 3, 4, 5, 6, 7), codes);
        assertTrue(management.isFinished());
    }

    @Test
    public void stopWithoutARunReportsFinishedOnce() throws Exception {
        OpenVpnManagementThread management = thread(Files.createTempDirectory("mgmt").resolve("socket"));
        List<Boolean> finished = new ArrayList<>();
        management.setOpenVpnThreadListener(new OpenVpnThreadListener() {
            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onFinished() {
                finished.add(management.isFinished());
            }
        });
        management.openManagementInterface();
        management.stop();
        management.stop();
        assertEquals(List.of(true), finished);
    }
}
