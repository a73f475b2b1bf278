/*
 * Wraps sign-in calls to the server: login, registration, logout, confirmation and
 * password-recovery mails, and fetching the user's teams. They all go through a shared KSTransport
 * and its KSRequestBuilder. Blocking methods check their string inputs, send a request, then
 * either parse the JSON reply into entities or return the response's success flag. Parse failures
 * become a KSException with KS_ERROR_UNEXPECTED_SERVER_RESPONSE. Each Async variant submits the
 * blocking call as a Callable to a VPNUAsyncClient backed by this instance's own single-thread
 * executor. Registration chains into login, and sign-out clears the transport session after the
 * logout request.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSDefaultAuthorizer implements KSAuthorizer {

    private static final String LOG_TAG = "KSDefaultAuthorizer";

    private KSTransport transport;
    private final KSRequestBuilder requestBuilder;
    private VPNUAsyncClient client;

    public KSDefaultAuthorizer(KSTransport transport) {
        this.transport = transport;
        // The request builder is read once and shared by every request this authorizer builds.
        requestBuilder = transport.getRequestBuilder();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        client = new VPNUAsyncClient(executor);
    }

    @Override
    public KSAccountUserInfo authorizeWithLogin(@NonNull String login, @NonNull String pass) throws KSException {
        Log.v(LOG_TAG, "authorizeWithLogin " + login);

        // An empty or null login or password fails locally with the transport's localized
        // KS_ERROR_INVALID_CREDENTIALS exception, and no request is sent.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(pass)) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_INVALID_CREDENTIALS);
        }

        KSRequest request = requestBuilder.buildAuthRequest("login");
        request.putParameterObject("login", login);
        request.putParameterObject("password", pass);
        // Login, registration and both mail requests are sent with the session flag off;
        // getUserTeams turns it on.
        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            JSONObject jsonObject = new JSONObject(response.getResponseMessage());
            // A login reply without a "userinfo" object, or with a malformed body, surfaces as a
            // KSException.
            JSONObject userInfo = jsonObject.getJSONObject("userinfo");
            return new KSAccountUserInfo(userInfo);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    @Override
    public Future<KSAccountUserInfo> authorizeAsync(@NonNull final String login,
                                                    @NonNull final String password,
                                                    @Nullable VPNUCallback<KSAccountUserInfo> callback) {
        // The credentials are captured as final values and sent to authorizeWithLogin on the
        // client's executor; the Future and the optional callback carry the user info.
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return authorizeWithLogin(login, password);
            }
        }, callback);
    }

    @Override
    public KSAccountUserInfo registerWithLogin(@NonNull final String login,
                                               @NonNull final String password,
                                               final boolean marketingMailAccepted) throws KSException {
        Log.v(LOG_TAG, "registerWithLogin " + login);

        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_INVALID_CREDENTIALS);
        }

        KSRequest request = requestBuilder.buildAuthRequest("register");
        request.putParameterObject("login", login);
        request.putParameterObject("password", password);
        request.putParameterObject("do_not_receive_marketing_emails", marketingMailAccepted ? "0" : "1");  // 0 - agree with sending promo, newsletter and any marketing-related material; 1 - disable
        // Terms acceptance is always sent as "1", whatever the caller passes.
        request.putParameterObject("i_agree_terms_and_conditions", "1");
        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        // The register reply is only logged. The returned user info comes from a follow-up login
        // with the same credentials, so that login's errors are what the caller sees.
        return authorizeWithLogin(login, password);
    }

    @Override
    public Future<KSAccountUserInfo> registerAsync(@NonNull final String login,
                                                   @NonNull final String password,
                                                   final boolean marketingMailAccepted,
                                                   @Nullable VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return registerWithLogin(login, password, marketingMailAccepted);
            }
        }, callback);
    }

    @Override
    public boolean signOut() throws KSException {
        // Pending transport requests are cancelled before the logout request is built and sent.
        transport.cancelAllRequests();

        KSRequest request = requestBuilder.buildAuthRequest("logout");

        KSResponse response = transport.sendRequest(request);

        // The local session is cleared whatever the logout result, so the returned flag reflects
        // only the server's answer. If sendRequest throws, this line is not reached.
        transport.cleanSession();

        return response.isResultSuccessful();
    }

    @Override
    public Future<Boolean> signOutAsync(@Nullable VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return signOut();
            }
        }, callback);
    }

    @Override
    public boolean resendConfirmationEmailForLogin(@NonNull final String login) throws KSException {
        if (TextUtils.isEmpty(login)) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_INVALID_CREDENTIALS);
        }

        // Needs only the login, goes out without the session, and returns the response's success
        // flag without parsing the body.
        KSRequest request = requestBuilder.buildAuthRequest("confirmaccountmailsend");
        request.putParameterObject("login", login);
        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        return response.isResultSuccessful();
    }

    @Override
    public Future<Boolean> resendConfirmationEmailForLoginAsync(@NonNull final String login, @Nullable VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return resendConfirmationEmailForLogin(login);
            }
        }, callback);
    }

    @Override
    public boolean recoverPassword(@NonNull final String login) throws KSException {
        if (TextUtils.isEmpty(login)) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_INVALID_CREDENTIALS);
        }

        // Same pattern as the confirmation mail: an empty login is rejected locally, and the
        // result is just the success flag.
        KSRequest request = requestBuilder.buildAuthRequest("recoveryaccountpasswordmailsend");
        request.putParameterObject("login", login);
        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        return response.isResultSuccessful();
    }

    @Override
    public Future<Boolean> recoverPasswordAsync(@NonNull final String login, @Nullable VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return recoverPassword(login);
            }
        }, callback);
    }

    @Override
    public List<Team> getUserTeams() throws KSException {
        Log.v(LOG_TAG, "getUserTeams");

        // Teams come from a custom request built by buildBvpnCustomRequest and sent with the
        // session flag on.
        KSRequest request = requestBuilder.buildBvpnCustomRequest("bvpn_get_teams_with_servers");
        request.setUseSession(true);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        List<Team> teams = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response.getResponseMessage());
            // Each entry of "bvpn_user_teams" becomes one Team in server order. A missing array or
            // a non-object entry throws JSONException, which is reported as a KSException.
            JSONArray teamsArray = jsonObject.getJSONArray("bvpn_user_teams");
            for (int i = 0; i < teamsArray.length(); ++i) {
                JSONObject teamObject = teamsArray.getJSONObject(i);
                teams.add(new Team(teamObject));
            }
            return teams;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }
}
