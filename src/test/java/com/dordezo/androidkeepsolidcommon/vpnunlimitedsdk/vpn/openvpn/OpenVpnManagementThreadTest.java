/*
 * Tests the OpenVPN management link over a UNIX domain socket by playing the OpenVPN process's
 * side of it, and checks how a manager's start and stop end. One test has the management thread
 * open its socket, run on its own thread and turn each reported state line into a status code. The
 * manager tests start an executable that only sleeps, stop or fail the start, and check the
 * response code of the error that comes out. The last test checks that normalising a route's
 * address does not depend on the default locale.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenVpnManagementThreadTest {

    /**
     * A management thread whose configuration sets only the socket path; every other value is null
     * or false.
     */
    private static OpenVpnManagementThread thread(Path socket) {
        return new OpenVpnManagementThread(null, new OpenVpnServiceConfiguration(null, null, null,
                socket.toString(), null, null, null, null, false, null));
    }

    /** A configuration whose executable is a script that runs until it is killed. */
    private static OpenVpnServiceConfiguration withProcess(Path socket) throws Exception {
        // A fresh temporary folder per call, so each configuration gets its own executable and
        // paths.
        Path dir = Files.createTempDirectory("ovpn");
        // The script replaces itself with a 60-second sleep, so the process lives until it is
        // killed or a minute passes.
        Path executable = Files.writeString(dir.resolve("openvpn"), "#!/bin/sh\nexec sleep 60\n");
        // Fails early if the script cannot be made executable, since every test that starts it
        // depends on this.
        assertTrue(executable.toFile().setExecutable(true));
        return new OpenVpnServiceConfiguration(dir.resolve("android.conf").toString(), executable.toString(), dir.toString(),
                socket.toString(), null, null, null, null, false, null);
    }

    /**
     * Both listeners are set to null, so a test gets no callbacks from a listener set earlier on
     * the instance getInstance returns.
     */
    private static AndroidOpenVpnManager manager() {
        AndroidOpenVpnManager manager = AndroidOpenVpnManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setStatusChangedListener(null);
        manager.setThreadListener(null);
        return manager;
    }

    @Test
    public void processStatesBecomeStatusCodes() throws Exception {
        Path socket = Files.createTempDirectory("mgmt").resolve("socket");
        OpenVpnManagementThread management = thread(socket);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        management.setStatusChangedListener(status -> codes.add(status.getStatusCode()));
        // The socket has to exist before the run starts, because the process's side below connects
        // to it.
        management.openManagementInterface();
        Thread run = new Thread(management);
        run.start();
        String[] states = {"CONNECTING", "WAIT", "RESOLVE", "TCP_CONNECT", "RECONNECTING", "AUTH",
                "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED", "EXITING"};
        // The process's side: it connects as management-client, is told "state on", and reports.
        try (SocketChannel process = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            process.connect(UnixDomainSocketAddress.of(socket));
            // Nine bytes, exactly the length of "state on\n"; the loop reads until the buffer is
            // full because one read may return fewer bytes.
            ByteBuffer command = ByteBuffer.allocate(9);
            while (command.hasRemaining()) process.read(command);
            assertEquals("state on\n", new String(command.array(), StandardCharsets.UTF_8));
            for (String state : states) {
                // Each line follows the ">STATE:<time>,<state>,..." form, with the trailing fields
                // left empty.
                process.write(ByteBuffer.wrap((">STATE:1," + state + ",,,\n").getBytes(StandardCharsets.UTF_8)));
            }
        }
        // Closing the process's channel at the end of the try block is what lets the run end; the
        // join waits at most ten seconds.
        run.join(10000);
        // Eleven states give ten codes. CONNECTING through RECONNECTING each give 2, AUTH through
        // CONNECTED give 3 to 7 in turn, and EXITING adds nothing.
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
                // Records isFinished at the moment of the callback, so the test also checks that
                // the flag is already set when listeners hear of the end.
                finished.add(management.isFinished());
            }
        });
        management.openManagementInterface();
        // Stopping before any run has started still reports the thread as finished. The second
        // stop must not report it again, so the listener records exactly one value.
        management.stop();
        management.stop();
        assertEquals(List.of(true), finished);
    }

    @Test
    public void aStopWhileTheStartWaitsPastConnectingEndsTheStart() throws Exception {
        Path socket = Files.createTempDirectory("mgmt").resolve("socket");
        AndroidOpenVpnManager manager = manager();
        // The start runs on its own thread because it blocks while the process connects and
        // reports states.
        FutureTask<Void> start = new FutureTask<>(() -> {
            manager.start(null, withProcess(socket));
            return null;
        });
        new Thread(start).start();
        while (!Files.exists(socket)) Thread.sleep(10);
        try (SocketChannel process = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            process.connect(UnixDomainSocketAddress.of(socket));
            process.write(ByteBuffer.wrap(">STATE:1,AUTH,,,\n".getBytes(StandardCharsets.UTF_8)));
            while (manager.getStatus().getStatusCode() != 3) Thread.sleep(10);
            manager.stop();
        }
        ExecutionException failed = assertThrows(ExecutionException.class, () -> start.get(10, TimeUnit.SECONDS));
        // The stopped start fails with a KSException, wrapped by the FutureTask, whose response
        // code is 4003.
        assertEquals(4003, ((KSException) failed.getCause()).getResponse().getResponseCode());
    }

    @Test
    public void aManagementSocketThatCannotOpenFailsEveryStart() throws Exception {
        // The socket's parent folder "missing" is never created, so opening the management socket
        // fails.
        Path socket = Files.createTempDirectory("mgmt").resolve("missing").resolve("socket");
        AndroidOpenVpnManager manager = manager();
        // Two rounds check that a failed start leaves nothing behind that changes how the next
        // start ends.
        for (int i = 0; i < 2; i++) {
            KSException failed = assertThrows(KSException.class, () -> manager.start(null, withProcess(socket)));
            assertEquals(4003, failed.getResponse().getResponseCode());
        }
    }

    @Test
    public void aProcessStoppedBeforeItStartedEnds() throws Exception {
        OpenVpnThread process = new OpenVpnThread(withProcess(Files.createTempDirectory("mgmt").resolve("socket")));
        // The stop comes before run is called; the run must then end within the join's ten seconds
        // and not wait out the script's 60-second sleep.
        process.stop();
        Thread run = new Thread(process);
        run.start();
        run.join(10000);
        assertTrue(process.isFinished());
    }

    @Test
    public void aRouteWithHostBitsIsNormalisedInLatinDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // A locale with Thai digits, where number formatting that follows the default locale would
        // produce non-Latin digits.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            CIDRIP route = new CIDRIP("10.8.3.7", "255.255.255.0");
            assertTrue(route.normalise());
            assertEquals("10.8.3.0", route.mIp);
        } finally {
            // Restored in finally, because the default locale is JVM-wide and would otherwise
            // affect later tests.
            Locale.setDefault(locale);
        }
    }
}
