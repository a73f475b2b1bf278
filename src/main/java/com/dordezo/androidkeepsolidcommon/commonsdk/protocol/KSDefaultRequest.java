/*
 * Describes one HTTP call, either to a service endpoint identified by an action or to a custom
 * url. The application id, secret, version and service prefix are static and shared by every
 * request, and KSDefaultRequestBuilder sets them. For non-custom endpoints, getParams merges
 * device, platform, version, service, locale and time-zone values under the request's own
 * parameters. getHeaders then signs that merged map with HMAC-SHA1 using the secret and forces the
 * method to PUT. Custom requests send only their own parameters and headers. clone copies a
 * request, including its repeated flag.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.jni.VPNUUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request implementation
 */
public class KSDefaultRequest implements KSRequest {

    /**
     * VPNURequestEndpointTypeCustom turns off the default parameters and signing; any other value
     * means an action-based call.
     */
    protected VPNURequestEndpointType endpointType;
    private static String APPLICATION_ID = "";
    private static String APPLICATION_SECRET = "";
    private static String APPLICATION_VERSION = "";
    /**
     * Replaced only when setApplicationID gets a non-numeric id; otherwise it keeps the default,
     * and getServiceString appends the application id to it.
     */
    private static String SERVICE_PREFIX = KSDefaultRequest.DEFAULT_SERVICE_PREFIX;

    protected String action;
    protected String tag;
    protected String customUrl;
    protected boolean useSession;
    protected METHOD method;
    /**
     * The request's own parameters and headers; getParams and getHeaders build new maps from these
     * on each call rather than returning them.
     */
    protected HashMap<String, String> params;
    protected HashMap<String, String> headers;
    // Set on the repeat after a session renewal, so a second 503 is not renewed again.
    boolean repeated;

    public KSDefaultRequest(VPNURequestEndpointType endpointType) {
        this.endpointType = endpointType;
        this.params = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();
    }

    /**
     * Custom-url requests start without the session flag, are tagged by their url and get no
     * action parameter.
     */
    public KSDefaultRequest(String url) {
        this(VPNURequestEndpointType.VPNURequestEndpointTypeCustom);
        this.customUrl = url;
        this.useSession = false;
        this.tag = url;
    }

    /**
     * Action requests are session-bound by default and also carry the action as a parameter, so it
     * is part of the signed parameters.
     */
    public KSDefaultRequest(VPNURequestEndpointType endpointType, String action) {
        this(endpointType);

        this.action = action;
        this.useSession = true;
        this.tag = action;
        this.putParameterObject(REQUEST_KEY_ACTION, action);
    }

    public KSDefaultRequest(VPNURequestEndpointType endpointType, String action, HashMap<String, String> params) {
        this(endpointType, action);
        // Copied after the action parameter is put, so a map holding an "action" key overrides it.
        this.params.putAll(params);
    }

    public KSDefaultRequest(String url, HashMap<String, String> params) {
        this(url);
        this.params.putAll(params);
    }


    public KSDefaultRequest(String url, HashMap<String, String> params, METHOD method) {
        this(url);
        this.params.putAll(params);
        this.method = method;
    }

    public KSDefaultRequest(String url, HashMap<String, String> params, HashMap<String, String> headers, METHOD method) {
        this(url);
        this.params.putAll(params);
        this.method = method;
        this.headers.putAll(headers);
    }


    private KSDefaultRequest(VPNURequestEndpointType endpointType, String action, String tag, HashMap<String, String> params) {
        this(endpointType, action, params);
        this.tag = tag;

    }

    /**
     * Signs the full merged map from getParams, defaults included, so a parameter added after the
     * headers are built is not covered by the signature. A JSON error for a single key is printed
     * and that key is skipped.
     */
    private String getAuthorizationString() {
        JSONObject obj = new JSONObject();
        HashMap<String, String> params = getParams();

        for (String key : params.keySet()) {
            try {
                obj.put(key, params.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return VPNUUtils.getHMACSHA1String(obj.toString(), APPLICATION_SECRET);
    }

    /**
     * Example: with the prefix left at the default and id "1234", the service is the default
     * prefix followed by "1234"; after setApplicationID("com.example.vpn.app") it is just
     * "com.example.vpn".
     */
    private String getServiceString() {
        if (DEFAULT_SERVICE_PREFIX.equals(SERVICE_PREFIX)) {
            return String.format("%s%s", SERVICE_PREFIX, APPLICATION_ID);
        } else {
            return SERVICE_PREFIX;
        }
    }


    HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        if (endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom) {
            params.put("device", SXDevAppInfoManager.deviceName());
            params.put("deviceid", SXDevAppInfoManager.deviceID());
            params.put("platform", SXDevAppInfoManager.platform());
            params.put("platformversion", SXDevAppInfoManager.osVersion());
            params.put("appversion", APPLICATION_VERSION);
            params.put("sdkversion", SDK_APP_VERSION);
            params.put("service", getServiceString());
            params.put("locale", Locale.getDefault().getLanguage());
            params.put("time_zone", SXDevAppInfoManager.androidGMT());
        }

        // Own parameters go in last, so one that uses a default's key, such as "locale", replaces
        // the default value.
        params.putAll(this.params);

        return params;
    }

    HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        if (endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom) {
            String auth = getAuthorizationString();
            headers.put(HEADER_APPLICATION_ID, APPLICATION_ID);
            headers.put(HEADER_AUTHORIZATION, auth);
            // Building headers for a non-custom request overwrites any method set earlier with
            // PUT.
            method = METHOD.PUT;
        } else {
            // Custom requests get only their own headers and no signature.
            headers.putAll(this.headers);
        }

        return headers;
    }


    METHOD getRequestMethod() {
        // An unset method is resolved to PUT and stored, so later getMethod calls also see PUT.
        if (method == null) {
            method = METHOD.PUT;
        }
        return method;
    }


    public boolean isValidRequest() {
        // A custom request is valid whatever its url; any other request needs a non-empty action
        // and a non-null endpoint type.
        return (endpointType == VPNURequestEndpointType.VPNURequestEndpointTypeCustom ||
                (!TextUtils.isEmpty(action) && endpointType != null));
    }


    VPNURequestEndpointType getEndpointType() {
        return endpointType;
    }


    public void putParameterObject(String key, String obj) {
        params.put(key, obj);
    }


    public String getParameterObject(String key) {
        return params.get(key);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isUseSession() {
        return useSession;
    }


    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }


    public METHOD getMethod() {
        return method;
    }

    public void setMethod(METHOD method) {
        this.method = method;
    }

    public String getTag() {
        return tag;
    }


    public String getCustomUrl() {
        return this.customUrl;
    }


    /**
     * Builds the copy through constructors rather than Object.clone. The parameter map is cloned
     * and the custom headers are copied by the constructor's putAll, so the copy shares no maps
     * with the original.
     */
    public KSDefaultRequest clone() throws CloneNotSupportedException {

        KSDefaultRequest request;

        if (endpointType != VPNURequestEndpointType.VPNURequestEndpointTypeCustom) {
            // The private constructor puts the action parameter again and then restores the
            // original tag, which the action constructor had reset to the action.
            request = new KSDefaultRequest(this.endpointType, this.action, this.tag,
                    (HashMap<String, String>) this.params.clone());
        } else {
            request = new KSDefaultRequest(this.customUrl,
                    (HashMap<String, String>) this.params.clone(), this.headers, this.method);
        }

        // The custom-url constructor forces useSession to false, so the original flag and method
        // are copied back afterwards. repeated is copied so that a resent request keeps its
        // renewal state.
        request.setUseSession(this.useSession);
        request.setMethod(this.method);
        request.repeated = this.repeated;

        return request;
    }


    private void setCustomUrl(String url) {
        this.customUrl = url;
    }

    /**
     * Examples: "com.example.vpn.app" gives APPLICATION_ID "app" and SERVICE_PREFIX
     * "com.example.vpn"; "app" alone gives id "app" and an empty prefix; "1234" sets only the id
     * and leaves any earlier prefix in place.
     */
    public static void setApplicationID(String id) {
        // A dotted id is split into a service prefix and the trailing application id
        if (!TextUtils.isDigitsOnly(id)) {
            String[] arr = id.split("\\.");
            KSDefaultRequest.APPLICATION_ID = arr[arr.length - 1];
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arr.length - 1; i++) {
                if (i == 0) {
                    sb.append(arr[i]);
                } else {
                    sb.append("." + arr[i]);
                }
            }
            KSDefaultRequest.SERVICE_PREFIX = sb.toString();
        } else {
            KSDefaultRequest.APPLICATION_ID = id;
        }
    }

    public static void setApplicationSecret(String secret) {
        // Shared by all requests and used as the HMAC key in getAuthorizationString.
        KSDefaultRequest.APPLICATION_SECRET = secret;
    }

    public static void setApplicationVersion(String version) {
        // Sent as "appversion" on every non-custom request.
        KSDefaultRequest.APPLICATION_VERSION = version;
    }

    private static final String DEFAULT_SERVICE_PREFIX = "com.dordezo.vpn-sdk.";
    private static final String SDK_APP_VERSION = "1.0";
    private static String HEADER_APPLICATION_ID = "X-DordeZo-ApplicationId";
    private static String HEADER_AUTHORIZATION = "X-DordeZo-Authorization";
    private static String HEADER_CONTENTTYPE = "Content-Type";

    private static final String REQUEST_KEY_ACTION = "action";
}
