/*
 * Singleton that sends Volley string requests and loads images, mapping well-known endpoint URLs
 * onto the hosts UrlRotator currently supplies. buildKSRequest resolves the URL with
 * getUrlRotatorType and prepareUrl, wraps the caller's listeners so they run on fresh background
 * threads, and queues the request by tag through KSNetworkManager. On an error, and only if
 * allowRotation is set, it asks the rotator for new hosts and resends once with rotation turned
 * off. init must run before any rotation, because the rotator is given the application context
 * stored there.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlType;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;


import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Common http client that provides some methods
 * for initialisation, sending async
 * requests, loading images from web and so on.</p>
 *
 * <p>Uses volley for networking.</p>
 */
public class KSHttpClient {

    /**
     * Fixed base URLs for the three endpoint families; getUrlRotatorType matches a URL against
     * them, with the prefixes below, to pick a UrlType.
     */
    private static final String API_SERVER = "https://api.service-one.example/api/v1";
    private static final String DEV_API_SERVER = "https://dev-api.service-one.example/api/v1";

    private static final String API_SIMPLEX = "https://api.service-two.example/api/v1";
    private static final String DEV_API_SIMPLEX = "https://dev-api.service-two.example/api/v1";

    private static final String API_SIMPLEX_AUTH = "https://auth.service-two.example/api/v1";
    private static final String DEV_API_SIMPLEX_AUTH = "https://dev-auth.service-two.example/api/v1";

    private static final String API_SERVER_PATTERN = "https://api-vp";
    private static final String DEV_API_SERVER_PATTERN = "https://dev-api-vp";

    private static final String API_SIMPLEX_PREF = "https://api-sx";
    private static final String DEV_API_SIMPLEX_PREF = "https://dev-api-sx";

    private static final String API_SIMPLEX_AUTH_PREF = "https://auth-sx";
    private static final String DEV_API_SIMPLEX_AUTH_PREF= "https://dev-auth-sx";

    /**
     * Path that prepareSdkUrl puts on every rotator host, replacing whatever path the host URL
     * had.
     */
    private static final String API_VERSION = "/api/v1";

    private static final String DNS_API_VERSION = "/dns/api/v1";

    private static final String LOG_TAG = KSHttpClient.class.getSimpleName();

    /**
     * Timeout for the single attempt each request gets (see the retry policy below).
     */
    private static final int REQUEST_TIMEOUT_MILLISEC = 10000;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static KSHttpClient mInstance;

    /**
     * Application context stored by init and passed to UrlRotator.findAvailibleURLs during
     * rotation; it is null until init runs.
     */
    private Context context;

    private KSHttpClient() {
    }

    /**
     * Initialises KSNetworkManager with the given context before keeping only its application
     * context, so no Activity is held.
     */
    public void init(final Context context) {
        KSNetworkManager.getInstance().init(context);
        this.context = context.getApplicationContext();

        DefaultHttpClient client = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
    }

    public static synchronized KSHttpClient getInstance() {
        if(mInstance == null) {
            mInstance = new KSHttpClient();
        }

        return mInstance;
    }

    /**
     * Where to use for parameters, in POST or GET
     * in the body or to the parameters
     */
    public enum RequestDataStore {
        PARAMS,
        BODY
    }

    /**
     * Sends one request and reports the result asynchronously. params and headerParams must be
     * non-null, because their key sets are logged before sending. A KSException from prepareUrl is
     * thrown before anything is queued. allowRotation controls whether an error may trigger one
     * rotated resend.
     */
    public void buildKSRequest(int method,
                               final String url,
                               final String tag,
                               final HashMap<String, String> params,
                               final Map<String, String> headerParams,
                               RequestDataStore requestDataStore,
                               final Response.Listener<String> listener,
                               final Response.ErrorListener errorListener,
                               final boolean allowRotation) throws KSException {

        Log.v(LOG_TAG, "url = " + url);

        // A URL that maps to a rotator type is replaced by the current rotator host plus
        // "/api/v1". Any other URL is sent unchanged.
        final String preparedUrl = prepareUrl(url);

        Log.v(LOG_TAG, "--------buildKSRequest--------");
        Log.v(LOG_TAG, "method = " + method);
        Log.v(LOG_TAG, "preparedUrl = " + preparedUrl);
        Log.i(LOG_TAG, "tag = " + tag);
        Log.v(LOG_TAG, "params : " + params.keySet());
        Log.v(LOG_TAG, "headers : " + headerParams.keySet());

        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Puts a line break after each comma and brace so the logged JSON is easier to
                // read; the string passed to the listener is not changed.
                Log.v(LOG_TAG, "onResponse " + tag + "  " +
                        response.replace(",", ",\n").replace(", ", ",\n").replace("{", "{\n").replace("}", "\n}"));
                // The caller's listener runs on a new thread instead of the thread Volley delivers
                // on, so it may block but must not touch UI directly.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                }).start();
            }
        };

        final Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.v(LOG_TAG, "onErrorResponse " + tag + "  " + error.toString() + "  " + error.getMessage());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(error == null) {
                            errorListener.onErrorResponse(error);
                        } else {
                            onHttpError(error);
                        }
                    }
                }).start();
            }

            // Runs on the background thread started above, which matters because findAvailibleURLs
            // can block and throw InterruptedException. Any path that does not resend ends by
            // passing the original error to the caller.
            private void onHttpError(VolleyError error) {
                Log.v(LOG_TAG, "onErrorResponse " + error.getMessage());
                if (allowRotation) {
                    Log.v(LOG_TAG, "try URL rotator");
                    try {
                        Log.v(LOG_TAG, "prepared URL " + preparedUrl);
                        UrlType urlRotatorType = getUrlRotatorType(preparedUrl);
                        Log.v(LOG_TAG, "urlRotatorType " + urlRotatorType);
                        // UNRESOLVED URLs are not rotator endpoints, so they skip rotation and go
                        // straight to the caller's error listener.
                        if (urlRotatorType != UrlType.UNRESOLVED) {
                            // Starts empty so that if prepareUrl fails, the value differs from
                            // preparedUrl and counts as rotated. The resend then calls prepareUrl
                            // again; if that throws too, the caller gets the original error.
                            String currentUrl = "";
                            try {
                                currentUrl = prepareUrl(preparedUrl);
                            } catch (KSException e) {
                                e.printStackTrace();
                            }
                            boolean isRotated;
                            // If the rotator's current host no longer matches the one this request
                            // used, another request has already rotated, so no new search is
                            // started.
                            if (!currentUrl.equals(preparedUrl)) {
                                isRotated = true;
                                Log.v(LOG_TAG, "Rotator already generated new URL, we will use it");
                            } else {
                                isRotated = UrlRotator.findAvailibleURLs(context);
                            }

                            Log.v(LOG_TAG, "isRotated " + isRotated);
                            if (isRotated) {
                                try {
                                    // Resends with the old URL, which buildKSRequest re-prepares
                                    // to the new host. allowRotation is false, so each call makes
                                    // at most one rotated retry.
                                    buildKSRequest(method, preparedUrl, tag, params, headerParams
                                            , requestDataStore, listener, errorListener, false);
                                    return;
                                } catch (KSException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.v(LOG_TAG, "return error " + error.getMessage());
                errorListener.onErrorResponse(error);
            }
        };
        StringRequest request;
        // BODY sends params as a JSON object, for example {"a":"1"}, with the caller's headers.
        // PARAMS lets Volley encode them as form parameters instead.
        if (requestDataStore == RequestDataStore.BODY) {
            request = new StringRequest(method, preparedUrl, responseListener, errorResponseListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerParams;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=" + getParamsEncoding();
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    JSONObject obj = new JSONObject();
                    // Every value is added as a JSON string; a put that fails is skipped and the
                    // rest are still sent.
                    for (String param : params.keySet()) {
                        try {
                            obj.put(param, params.get(param));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return obj.toString().getBytes();
                }
            };
        } else  {
            request = new StringRequest(method, preparedUrl, responseListener, errorResponseListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerParams;
                }
            };
        }

        // Zero retries and no backoff multiplier, so a request gets one 10-second attempt; URL
        // rotation is the only retry path.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MILLISEC, 0, 0.0F));
        request.setShouldCache(false);
        // Queued under tag, the same tag that is logged for the response or error.
        KSNetworkManager.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches an image through the shared ImageLoader, scaled to at most maxWidth by maxHeight.
     * The request is posted to the main looper, so this may be called from any thread.
     */
    public void buildImageLoadingRequest(final String requestUrl, final ImageLoader.ImageListener listener, int maxWidth, int maxHeight) {

        final ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse with no bitmap before the image has
                // loaded; those calls are dropped, so the caller only sees a bitmap.
                if (response.getBitmap() != null) {
                    listener.onResponse(response, isImmediate);
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                // Errors reach the caller on a new background thread, while successful responses
                // stay on the thread ImageLoader delivers on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onVolleyError(error);
                    }
                }).start();
            }

            private void onVolleyError(VolleyError error) {
                if(error == null) {
                    listener.onErrorResponse(error);
                } else {
                    listener.onErrorResponse(error);
                }
            }
        };
        ImageLoader imageLoader = KSNetworkManager.getInstance().getImageLoader();
        // Volley's ImageLoader must be called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                imageLoader.get(requestUrl, imageListener, maxWidth, maxHeight);
            }
        });
    }

    /**
     * Delegates to KSNetworkManager.
     */
    public void cancelAllRequests() {
        KSNetworkManager.getInstance().cancelAllRequests();
    }

    /**
     * Looks up the rotator's current URL for the given type and rebuilds it with the "/api/v1"
     * path; a malformed rotator URL surfaces as KSException.
     */
    public String getUrlFromRotator(UrlType urlRotatorType) throws KSException {
        return prepareSdkUrl(UrlRotator.getCurrentUrls().getUrlByType(urlRotatorType));
    }

    /**
     * Each getter reads the rotator's current URLs on every call, so the results change after a
     * rotation.
     */
    public static String getSimplexAuthURI() throws KSException {
        return prepareSdkUrl(UrlRotator.getCurrentUrls().getAuthUrl());
    }

    public static String getServiceAPIURI() throws KSException {
        return prepareSdkUrl(UrlRotator.getCurrentUrls().getApiUrl());
    }

    public static String getSimplexAPIURI() throws KSException {
        return prepareSdkUrl(UrlRotator.getCurrentUrls().getSimplexUrl());
    }

    /**
     * Starts from the auth host and builds the path "/auth-bvpn/api/v1".
     */
    public static String getBvpnAPIURI() throws KSException {
        return prepareBvpnUrl(UrlRotator.getCurrentUrls().getAuthUrl());
    }

    private String prepareUrl(String oldUrl) throws KSException {
        Log.i(LOG_TAG, "prepareUrl " + oldUrl);
        UrlType urlRotatorType = getUrlRotatorType(oldUrl);
        if (urlRotatorType != UrlType.UNRESOLVED) {
            String urlFromRotator = getUrlFromRotator(urlRotatorType);
            Log.i(LOG_TAG, "preparedUrl " + urlFromRotator);
            return urlFromRotator;
        }
        return oldUrl;
    }

    private boolean isUrlMatching(String url, String pattern) {
        return url.startsWith(pattern);
    }

    /**
     * Checks API, then SIMPLEX, then AUTH, and returns the first family that matches by exact base
     * URL, prefix, or the rotator's current URL. A NullPointerException raised anywhere in the
     * checks, such as from a null url, is logged and the result is UNRESOLVED.
     */
    private UrlType getUrlRotatorType(String url) {
        UrlType urlRotatorType = UrlType.UNRESOLVED;
        try {
            if (url.equals(API_SERVER)
                    || url.equals(DEV_API_SERVER)
                    || isUrlMatching(url, API_SERVER_PATTERN)
                    || isUrlMatching(url, DEV_API_SERVER_PATTERN)
                    || url.equals(UrlRotator.getCurrentUrls().getApiUrl())){
                urlRotatorType = UrlType.API;
            } else if (url.equals(API_SIMPLEX)
                    || url.equals(DEV_API_SIMPLEX)
                    || isUrlMatching(url, API_SIMPLEX_PREF)
                    || isUrlMatching(url, DEV_API_SIMPLEX_PREF)
                    || url.equals(UrlRotator.getCurrentUrls().getSimplexUrl())) {
                urlRotatorType = UrlType.SIMPLEX;
            } else if (url.equals(API_SIMPLEX_AUTH)
                    || url.equals(DEV_API_SIMPLEX_AUTH)
                    || isUrlMatching(url, API_SIMPLEX_AUTH_PREF)
                    || isUrlMatching(url, DEV_API_SIMPLEX_AUTH_PREF)
                    || url.equals(UrlRotator.getCurrentUrls().getAuthUrl())) {
                urlRotatorType = UrlType.AUTH;
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Error while getting UrlRotator type! Url is null." + e.getMessage());
            e.printStackTrace();
        }
        return urlRotatorType;
    }

    @Nullable
    private static String prepareSdkUrl(String authUrl) throws KSException {
        try {
            URL url = new URL(authUrl);
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), API_VERSION).toString();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error while building Url " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
    }

    @Nullable
    private static String prepareDnsUrl(String authUrl) throws KSException {
        try {
            URL url = new URL(authUrl);
            return new URL(url.getProtocol(), url.getHost(), DNS_API_VERSION).toString();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error while building Url " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
    }

    @Nullable
    private static String prepareBvpnUrl(String authUrl) throws KSException {
        try {
            URL url = new URL(authUrl);
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/auth-bvpn" + API_VERSION).toString();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error while building Url " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
    }
}
