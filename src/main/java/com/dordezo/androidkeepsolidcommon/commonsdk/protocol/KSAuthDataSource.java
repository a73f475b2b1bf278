/*
 * Holds the credentials and session id used for re-authorisation, and builds the request that
 * renews a session. With no KSAuthDelegate set, the request is a "login" auth request carrying the
 * stored login and password; with one set, the delegate supplies the action and parameters.
 * saveInstance and getInstance persist login, password and session id as one JSON preference and
 * rebuild an instance from it. The delegate is not stored, so a restored instance has none until
 * setAuthDelegate is called.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorization implementation
 */
public class KSAuthDataSource {

    /**
     * A single preference key, so only one data source is stored at a time and each save replaces
     * the previous one.
     */
    private static final String STORED_AUTH_DATA_SOURCE_KEY = "STORED_AUTH_DATA_SOURCE_KEY";

    private KSRequestBuilder requestBuilder;

    private static final String JSON_LOGIN_KEY = "login";
    private static final String JSON_PASSWORD_KEY = "password";
    private static final String JSON_SESSION_KEY = "sessionID";

    private String login;
    private String password;
    private String sessionID;
    private KSAuthDelegate authDelegate;

    public KSAuthDataSource(KSRequestBuilder requestBuilder, String login, String password) {
        this.requestBuilder = requestBuilder;
        this.login = login;
        this.password = password;
    }

    /**
     * The restored instance takes its request builder from KSDefaultRequestTransport's shared
     * instance, not from a builder passed in. getString throws when its key is absent, so a
     * missing login or password aborts the restore.
     */
    private KSAuthDataSource(JSONObject jsonObject) throws JSONException {
        requestBuilder = KSDefaultRequestTransport.getInstance().getRequestBuilder();
        login = jsonObject.getString(JSON_LOGIN_KEY);
        password = jsonObject.getString(JSON_PASSWORD_KEY);
        // A null session id is left out of the stored JSON.
        sessionID = jsonObject.optString(JSON_SESSION_KEY, null);
    }

    public KSRequest buildUpdateSessionRequest() throws KSException {
        KSRequest request;
        // The delegate takes precedence: when one is set, the stored login and password are not
        // sent.
        if (authDelegate != null) {
            KSAuthDelegate.Response response = authDelegate.resolveCustomAuthorizationWithHandler();
            if (response != null) {
                request = requestBuilder.buildAuthRequest(response.getAction(), response.getAuthParams());
            } else {
                // A null delegate response is reported as KS_ERROR_SESSION_DEATH_CANT_RECOVER;
                // there is no fallback to the stored login.
                throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER));
            }
        } else {
            request = requestBuilder.buildAuthRequest("login");
            request.putParameterObject("login", login);
            request.putParameterObject("password", password);
        }
        // Action requests are created with useSession true, and this clears it so the renewal
        // request is not marked as session-bound.
        request.setUseSession(false);
        return request;
    }

    // GETTERS & SETTERS

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public KSAuthDelegate getAuthDelegate() {
        return authDelegate;
    }

    public void setAuthDelegate(KSAuthDelegate authDelegate) {
        this.authDelegate = authDelegate;
    }


    private JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // JSONObject.put with a null value removes the key, so a null login or password is saved
        // without that key and getInstance then returns null.
        jsonObject.put(JSON_LOGIN_KEY, login);
        jsonObject.put(JSON_PASSWORD_KEY, password);
        jsonObject.put(JSON_SESSION_KEY, sessionID);

        return jsonObject;
    }

    public static void saveInstance(KSAuthDataSource authDataSource) {
        try {
            KSPreferencesManager.getInstance().saveJSONPreference(STORED_AUTH_DATA_SOURCE_KEY, authDataSource.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be read; JSON errors are
     * printed, not thrown.
     */
    public static KSAuthDataSource getInstance() {
        try {
            JSONObject jsonObject = KSPreferencesManager.getInstance().getJSONPreference(STORED_AUTH_DATA_SOURCE_KEY);
            return jsonObject != null ? new KSAuthDataSource(jsonObject) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
