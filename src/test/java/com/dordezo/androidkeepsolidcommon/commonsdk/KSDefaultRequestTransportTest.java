/*
 * Checks request building and response parsing through the transport that VPNUFacade prepares,
 * against the recording local server of SdkTestBase. send sets a 200 reply with a given body for
 * an action and expects the sessionless send to throw; sendFailing only expects the throw. The
 * request checks read lastBody, lastHeaders, lastMethod and lastPath after the call. The parsing
 * checks read the code and localized message from the KSException's response.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDataSource;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Request building (base fields, session, signed headers) and response code parsing with
 * localized errors, through the transport that VPNUFacade prepares.
 */
public class KSDefaultRequestTransportTest extends SdkTestBase {

    /**
     * HTTP status 200, so any failure must come from the code inside the body.
     */
    private KSResponse send(String action, String body) throws Exception {
        reply(action, 200, body);
        return sendFailing(action);
    }

    /**
     * Gives the response carried by the KSException that the sessionless send throws, and fails
     * the test if nothing is thrown.
     */
    private KSResponse sendFailing(String action) throws Exception {
        return failure(() -> sendSessionless(action));
    }

    @Test
    public void sessionlessRequestCarriesBaseFieldsAndSignedHeaders() throws Exception {
        // Fixes ANDROID_ID so that the deviceid field can be checked exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // Password recovery is a call made without a session, so its body is checked below for the
        // base fields.
        assertTrue(call(() -> VPNUFacade.getInstance().getAuthorizer().recoverPassword("a@b.example")));

        assertEquals("PUT", lastMethod);
        assertEquals("/api/v1", lastPath);
        JSONObject body = new JSONObject(lastBody);
        assertEquals("recoveryaccountpasswordmailsend", body.getString("action"));
        assertEquals("a@b.example", body.getString("login"));
        assertEquals("Android", body.getString("platform"));
        assertEquals("1.0", body.getString("appversion"));
        assertEquals("com.dordezo", body.getString("service"));
        assertEquals("dev-1", body.getString("deviceid"));
        // These values depend on the environment, so only their presence is checked.
        for (String key : new String[]{"device", "platformversion", "sdkversion", "locale", "time_zone"}) {
            assertTrue(key, body.has(key));
        }
        // A request sent without a session must not carry the session field.
        assertFalse(body.has("session"));
        assertEquals("application/json; charset=UTF-8", lastHeaders.getFirst("Content-Type"));

        assertEquals("vpnwhitelabel", lastHeaders.getFirst("X-DordeZo-ApplicationId"));
        // Recomputes the signature: HMAC-SHA1 over the exact UTF-8 body, keyed with the
        // application secret, as lowercase hex, which must equal the header.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(app.getString(com.dordezo.androidkeepsolidcommon.R.string.vpnu_sdk_application_secret)
                .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(HexFormat.of().formatHex(mac.doFinal(lastBody.getBytes(StandardCharsets.UTF_8))),
                lastHeaders.getFirst("X-DordeZo-Authorization"));
    }

    @Test
    public void sessionRequestWithoutSessionFailsBeforeSending() throws Exception {
        // Nothing has signed in, so this session call must fail on its own side.
        KSResponse response = failure(() -> call(() -> VPNUFacade.getInstance().getAccountManager().getStatus()));

        assertEquals(3001, response.getResponseCode());
        assertEquals("You are not signed in.", response.getResponseMessage());
        // lastBody is still null, which shows that no request reached the server.
        assertNull(lastBody);
    }

    @Test
    public void sessionFromA200BodyIsKeptAndSentWithLaterRequests() throws Exception {
        reply("login", 200, "{\"response\":200,\"session\":\"s-1\",\"userinfo\":{}}");
        KSResponse response = sendSessionless("login");
        // The session field is removed from the message that the caller sees.
        assertFalse(new JSONObject(response.getResponseMessage()).has("session"));

        // This later session request must carry s-1, the session taken from the login reply.
        assertTrue(call(() -> VPNUFacade.getInstance().getAccountManager().changeUserName("A", "B")));
        assertEquals("s-1", new JSONObject(lastBody).getString("session"));
    }

    @Test
    public void sessionExpiredAgainAfterRenewalIsNotRenewedTwice() throws Exception {
        reply("login", 200, "{\"response\":200,\"session\":\"s-1\",\"userinfo\":{}}");
        sendSessionless("login");
        // Every changeuserflname call gets 503 back. After one session renewal through the 200
        // login, the call fails with 2500 instead of renewing again.
        reply("changeuserflname", 200, "{\"response\":503}");

        KSResponse response = failure(() -> call(() -> VPNUFacade.getInstance().getAccountManager().changeUserName("A", "B")));

        assertEquals(2500, response.getResponseCode());
    }

    @Test
    public void storedAuthSourceBuildsTheRenewalLogin() throws Exception {
        // No auth source is stored when the test starts.
        assertNull(KSAuthDataSource.getInstance());
        KSAuthDataSource.saveInstance(new KSAuthDataSource(VPNUFacade.getInstance().getRequestBuilder(), "a@b.example", "pw-1"));

        // The renewal request built from the stored source is a login that carries the stored
        // password.
        KSRequest request = KSAuthDataSource.getInstance().buildUpdateSessionRequest();
        call(() -> VPNUFacade.getInstance().getRequestTransport().sendRequest(request));

        JSONObject body = new JSONObject(lastBody);
        assertEquals("login", body.getString("action"));
        assertEquals("pw-1", body.getString("password"));
    }

    @Test
    public void customUrlRequestKeepsItsHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Custom", "c-1");
        // A custom PUT to the current API URL, with no parameters and one extra header that must
        // arrive unchanged.
        KSRequest request = VPNUFacade.getInstance().getRequestBuilder().buildCustomRequest(
                UrlRotator.getCurrentUrls().getApiUrl(), new HashMap<>(), headers, KSRequest.METHOD.PUT);

        call(() -> VPNUFacade.getInstance().getRequestTransport().sendRequest(request));

        assertEquals("c-1", lastHeaders.getFirst("X-Custom"));
    }

    @Test
    public void codeInResponseFieldGivesItsLocalizedMessage() throws Exception {
        // The code comes from the body's response field; the HTTP status here is 200.
        KSResponse response = send("register", "{\"response\":310}");

        assertEquals(310, response.getResponseCode());
        assertEquals("An account with this email already exists.", response.getResponseMessage());
    }

    @Test
    public void serverErrorMessagesCarryTheirCode() throws Exception {
        // The message for a server error includes the number, so code 500 shows up in the text.
        assertEquals("Server error (code 500). Please try again later.",
                send("login", "{\"response\":500}").getResponseMessage());
    }

    @Test
    public void codeInMisspelledFieldMayBeANumericString() throws Exception {
        // Both the misspelled field name and a string value are accepted: "302" becomes 302.
        assertEquals(302, send("login", "{\"responce\":\"302\"}").getResponseCode());
    }

    @Test
    public void newApiErrorOnHttpErrorIsParsedFromItsBody() throws Exception {
        // HTTP 400 with an errors array: the first error's code gives both the code and the
        // localized message, and short_desc is not shown.
        reply("login", 400, "{\"errors\":[{\"code\":311,\"short_desc\":\"x\"}],\"meta\":{}}");
        KSResponse response = sendFailing("login");

        assertEquals(311, response.getResponseCode());
        assertEquals("Please confirm your email address first.", response.getResponseMessage());
    }

    @Test
    public void emptyErrorsArrayCountsAsSuccess() throws Exception {
        // An empty errors array with HTTP 200 counts as success, with no code field needed.
        reply("login", 200, "{\"errors\":[],\"meta\":{}}");

        assertTrue(sendSessionless("login").isResultSuccessful());
    }

    @Test
    public void bodyWithoutCodeIsAnUnknownError() throws Exception {
        KSResponse response = send("login", "{\"result\":\"ok\"}");

        // A JSON body without any code field gives -1 and the unknown-error message.
        assertEquals(-1, response.getResponseCode());
        assertEquals("An unknown error occurred.", response.getResponseMessage());
    }

    @Test
    public void bodyThatIsNotJsonIsAnUnexpectedResponse() throws Exception {
        KSResponse response = send("login", "<html/>");

        // A body that does not parse as JSON gives code 1000.
        assertEquals(1000, response.getResponseCode());
        assertEquals("Unexpected server response.", response.getResponseMessage());
    }

    @Test
    public void otherHttpErrorKeepsTheStatusWithTheUnknownMessage() throws Exception {
        reply("login", 404, "not here");
        KSResponse response = sendFailing("login");

        // A non-JSON body on an HTTP error keeps the HTTP status, 404 here, as the code.
        assertEquals(404, response.getResponseCode());
        assertEquals("An unknown error occurred.", response.getResponseMessage());
    }
}
