/*
 * Holds the auth, API and simplex base URLs as one set, converts it to and from a JSON object with
 * the keys authUrl, apiUrl and simplexUrl, and picks one URL by UrlType. A set counts as empty
 * when any of the three is missing or blank.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRotatorResults {

    private String authUrl;
    private String apiUrl;
    private String simplexUrl;

    public UrlRotatorResults(String authUrl, String apiUrl, String simplexUrl) {
        this.authUrl = authUrl;
        this.apiUrl = apiUrl;
        this.simplexUrl = simplexUrl;
    }

    /**
     * A null object leaves all three fields null, and any absent key gives null through the
     * optString fallback, so isEmptyResults then reports true.
     */
    public UrlRotatorResults(JSONObject results) {
        if (results == null) {
            return;
        }

        authUrl = results.optString("authUrl", null);
        apiUrl = results.optString("apiUrl", null);
        simplexUrl = results.optString("simplexUrl", null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("authUrl", authUrl);
        result.put("apiUrl", apiUrl);
        result.put("simplexUrl", simplexUrl);
        return result;
    }

    /**
     * UNRESOLVED gives null, and a null urlType throws NullPointerException at the switch.
     */
    public String getUrlByType(UrlType urlType) {
        String url = null;
        switch (urlType) {
            case AUTH:
                url = authUrl;
                break;

            case API:
                url = apiUrl;
                break;

            case SIMPLEX:
                url = simplexUrl;
                break;

            case UNRESOLVED:
                url = null;
                break;

        }

        return url;
    }

    /**
     * True when even one URL is null or empty: valid auth and API URLs with an empty simplex URL
     * still count as empty.
     */
    public boolean isEmptyResults(){
        return TextUtils.isEmpty(authUrl) || TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(simplexUrl);
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getSimplexUrl() {
        return simplexUrl;
    }

    public void setSimplexUrl(String simplexUrl) {
        this.simplexUrl = simplexUrl;
    }
}
