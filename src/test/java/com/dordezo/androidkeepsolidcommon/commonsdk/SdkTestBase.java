/*
 * Before each test it starts a loopback HttpServer on a free port and prepares the facade with the
 * app's id and secret resources. It then stores a URL rotator result whose three URLs all point at
 * that server's /api/v1. The handler records the method, path, headers and body of each request,
 * and answers from replies by action name. call runs work on its own thread while it drives the
 * main looper, and failure turns an expected KSException into its response. Subclasses set replies
 * before sending, and the server stops after each test.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlRotatorResults;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Prepares the SDK as the app does and points its stored URL setting at a local server that
 * answers each action with the reply set for it ({"response":200} by default) and keeps the
 * last request. Calls run off the main thread while the main looper (Volley's delivery) runs
 * with its clock moving on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTestBase {
    /**
     * Keyed by action name; each value is an Integer HTTP status followed by a String body. The
     * test thread writes it, and the server's thread reads it.
     */
    protected final Map<String, Object[]> replies = new HashMap<>();
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them; they stay null until a request arrives.
     */
    protected volatile String lastBody;
    protected volatile Headers lastHeaders;
    protected volatile String lastMethod;
    protected volatile String lastPath;
    protected Application app;
    private HttpServer server;

    @Before
    public void setUpSdk() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastHeaders = ex.getRequestHeaders();
            lastMethod = ex.getRequestMethod();
            lastPath = ex.getRequestURI().getPath();
            // The action is pulled out of the body with a regex, so {"action":"login",...} gives
            // "login". A body with no match is left whole, which finds no key and falls back to
            // the default 200 reply.
            Object[] reply = replies.getOrDefault(lastBody.replaceAll(".*\"action\":\"([^\"]*)\".*", "$1"),
                    new Object[]{200, "{\"response\":200}"});
            byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // The content length is the number of UTF-8 bytes, not the number of characters.
            ex.sendResponseHeaders((Integer) reply[0], bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Uses the same secret resource that the transport test uses to recompute the request
        // signature.
        VPNUFacade.getInstance().prepare(app, app.getString(R.string.vpnu_sdk_application_id),
                app.getString(R.string.vpnu_sdk_application_secret), "1.0");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
        // All three stored URLs name the local server, so requests built from this setting reach
        // it.
        KSPreferencesManager.getInstance().saveJSONPreference("URL_ROTATOR_RESULTS",
                new UrlRotatorResults(url, url, url).toJson());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void reply(String action, int status, String body) {
        // A later reply for the same action replaces the earlier one.
        replies.put(action, new Object[]{status, body});
    }

    /**
     * Sends a request of the action without session, as login and the account check do.
     */
    protected KSResponse sendSessionless(String action) throws Exception {
        // Built as an auth request, and then session use is turned off.
        KSRequest request = VPNUFacade.getInstance().getRequestBuilder().buildAuthRequest(action);
        request.setUseSession(false);
        return call(() -> VPNUFacade.getInstance().getRequestTransport().sendRequest(request));
    }

    protected <T> T call(Callable<T> call) throws Exception {
        // The callable runs on another thread, which leaves the test thread free to drive the main
        // looper.
        Future<T> future = Executors.newSingleThreadExecutor().submit(call);
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        // Each pass moves the main looper's clock on by 5 ms and sleeps 5 ms of real time, so
        // posted deliveries run while the call waits for them. The 30 s limit counts real time.
        while (!future.isDone()) {
            if (System.nanoTime() > end) fail("call still running after 30 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the cause so that tests can catch KSException directly; a cause that is not
            // an Exception stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    protected KSResponse failure(Callable<?> call) throws Exception {
        try {
            // Exceptions other than KSException pass straight through, and a normal return fails
            // the test.
            call.call();
        } catch (KSException e) {
            return e.getResponse();
        }
        fail("KSException expected");
        return null;
    }
}
