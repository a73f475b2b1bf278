/*
 * A single shared transport sends requests through KSHttpClient and makes the calling thread wait
 * for Volley's callback, using a one-permit semaphore that the handler releases. Requests marked
 * to use the session get the stored session ID added as a parameter. Successful bodies are parsed
 * as JSON to find the real result code. A returned session is saved into authDataSource and
 * removed from the body, and a stale-session code triggers a session update and a resend. Any
 * non-success result goes through the optional LocalizedResponseProvider and reaches the caller as
 * a KSException carrying that response. init stores the context, clears the auth state and the
 * provider, and initialises the shared KSHttpClient.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.LocalizedResponseProvider;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.KSHttpClient;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSDefaultRequestTransport implements KSTransport {

    private static final String LOG_TAG = KSDefaultRequestTransport.class.getSimpleName();
    /**
     * Used both as the request parameter name for the session and as the key read from, and then
     * removed from, successful JSON bodies.
     */
    private static final String SESSION_PARAMETER = "session";

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static KSDefaultRequestTransport mInstance;

    private Context context;
    private KSRequestBuilder requestBuilder;
    /**
     * Holds the login, password and session ID. It is null until a response with a session
     * arrives, until setSaveCredentialsEnabled(true) loads the shared instance, or after
     * cleanSession.
     */
    private KSAuthDataSource authDataSource;
    private LocalizedResponseProvider localizedResponseProvider;
    /**
     * When true, every newly received session is also persisted through
     * KSAuthDataSource.saveInstance.
     */
    private boolean saveCredentialsEnabled;

    /**
     * Private, so getInstance is the only way to obtain the transport.
     */
    private KSDefaultRequestTransport() {
    }

    /**
     * Calling this again drops any session held and any localization provider set earlier.
     */
    public void init(final Context context) {
        this.context = context;
        this.authDataSource = null;
        this.saveCredentialsEnabled = false;
        this.localizedResponseProvider = null;
        KSHttpClient.getInstance().init(context);
    }

    /**
     * Synchronized so two threads calling it for the first time still end up with a single
     * instance.
     */
    public static synchronized KSDefaultRequestTransport getInstance() {
        if (mInstance == null) {
            mInstance = new KSDefaultRequestTransport();
        }

        return mInstance;
    }

    /**
     * Returns only a successful KSDefaultImageResponse. Every other outcome, including an invalid
     * request, is thrown as a KSException carrying the response.
     */
    @Override
    public KSImageResponse sendImageRequest(@NonNull KSImageRequest request) throws KSException {
        KSResponse response = null;
        try {
            // An invalid request throws IllegalArgumentException, which the catch below turns into
            // KS_ERROR_UNKNOWN with the exception's message.
            if (request.isValidRequest()) {
                String url = request.getUrl();
                int maxWidth = request.getMaxWidth();
                int maxHeight = request.getMaxHeight();
                Log.v(LOG_TAG, "sendImageRequest = " + url);
                Log.v(LOG_TAG, "maxWidth : " + maxWidth);
                Log.v(LOG_TAG, "maxHeight : " + maxHeight);
                // the second acquire blocks until the callback releases the permit
                final Semaphore semaphore = new Semaphore(1);
                // The permit is taken right away, so the semaphore count is zero until the
                // callback releases it.
                semaphore.acquire();
                final VolleyImageResponseHandler responseHandler = new VolleyImageResponseHandler() {
                    @Override
                    public void onResponseReceived() {
                        Log.v(LOG_TAG, "onResponseReceived");

                        KSResponse finalResponse = getResponse();
                        // Only failures are passed through the localization provider; a successful
                        // image response is kept as it is.
                        if (!isResultSuccessful()) {
                            finalResponse = localizeRequestError(getResponse());
                        }
                        setResponse(finalResponse);

                        semaphore.release();
                    }
                };
                // The handler receives either onResponse with the bitmap or onErrorResponse, and
                // both paths end in onResponseReceived.
                KSHttpClient.getInstance().buildImageLoadingRequest(url, responseHandler, maxWidth, maxHeight);
                semaphore.acquire();
                response = responseHandler.getResponse();
            } else {
                throw new IllegalArgumentException("Request must contain url");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Unknown error while processing VPNURequest" + e.getMessage());
            if (e instanceof KSException) {
                response = ((KSException) e).getResponse();
            } else {
                response = new KSDefaultResponse(e, KSResponse.KS_ERROR_UNKNOWN);
            }
        }

        // Error results from the image handler are plain KSDefaultResponse objects, so they fail
        // the type check as well as the success check.
        if (!response.isResultSuccessful() || !(response instanceof KSDefaultImageResponse)) {
            throw new KSException(response);
        }

        return (KSDefaultImageResponse) response;
    }

    @Override
    public KSResponse sendRequest(@NonNull KSRequest request) throws KSException {
        KSResponse response = null;
        try {
            if (request instanceof KSDefaultRequest) {
                // The session parameter and the repeated flag are set on the object returned by
                // clone(), and that object is what the handler and any resend work with.
                final KSDefaultRequest defaultRequest = ((KSDefaultRequest) request).clone();
                if (defaultRequest.isValidRequest()) {
                    Log.v(LOG_TAG, "sendRequest " + defaultRequest.getEndpointType());
                    if (defaultRequest.isUseSession()) {
                        // Missing auth data or an empty session ID both give a localized
                        // KS_ERROR_NOT_LOGGED_IN. The catch below keeps it unchanged because it is
                        // a KSException.
                        if (authDataSource != null && !TextUtils.isEmpty(authDataSource.getSessionID())) {
                            Log.v(LOG_TAG, "put session");
                            defaultRequest.putParameterObject(SESSION_PARAMETER, authDataSource.getSessionID());
                        } else {
                            throw getLocalizedException(KSResponse.KS_ERROR_NOT_LOGGED_IN);
                        }
                    }
                    int method = defaultRequest.getRequestMethod().value();
                    // getURLString throws for an unmatched endpoint, and the isEmpty check below
                    // also rejects a custom URL that is empty.
                    String url = getURLString(defaultRequest);
                    HashMap<String, String> params = defaultRequest.getParams();
                    HashMap<String, String> headerParams = defaultRequest.getHeaders();
                    String tag = defaultRequest.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        Log.v(LOG_TAG, "method = " + method);
                        Log.v(LOG_TAG, "url = " + url);
                        Log.v(LOG_TAG, "tag = " + tag);
                        Log.v(LOG_TAG, "params : " + params.keySet());
                        Log.v(LOG_TAG, "headerParams : " + headerParams.keySet());
                        // the second acquire blocks until the callback releases the permit
                        final Semaphore semaphore = new Semaphore(1);
                        semaphore.acquire();
                        final VolleyResponseHandler responseHandler = new VolleyResponseHandler() {

                            @Override
                            public void onResponseReceived() {
                                Log.v(LOG_TAG, "onResponseReceived");

                                KSResponse finalResponse = getResponse();
                                // Only a transport-level success is parsed. Parsing can still turn
                                // it into an error code, which is why success is checked again
                                // before localizing.
                                if (isResultSuccessful()) {
                                    finalResponse = prepareServerResponse(defaultRequest, getResponse());
                                }

                                if (!finalResponse.isResultSuccessful()) {
                                    finalResponse = localizeRequestError(finalResponse);
                                }

                                setResponse(finalResponse);

                                semaphore.release();
                            }
                        };
                        // Custom endpoints send their data as PARAMS, and every other endpoint
                        // type sends it as BODY.
                        KSHttpClient.RequestDataStore requestDataStore =
                                defaultRequest.getEndpointType() != KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeCustom ?
                                        KSHttpClient.RequestDataStore.BODY : KSHttpClient.RequestDataStore.PARAMS;
                        // The same handler object serves as both the success listener and the
                        // error listener.
                        KSHttpClient.getInstance().buildKSRequest(
                                method,
                                url,
                                tag,
                                params,
                                headerParams,
                                requestDataStore,
                                responseHandler,
                                responseHandler,
                                true
                        );
                        semaphore.acquire();
                        // The handler's response is already parsed and, on failure, localized by
                        // the time the permit is released.
                        response = responseHandler.getResponse();
                    } else {
                        throw new IllegalArgumentException("Endpoint type was not recognized!");
                    }
                } else {
                    throw new IllegalArgumentException("Request must contain endpoint type and action!");
                }
            } else {
                throw new IllegalArgumentException("Request must be generated by Request Builder!");
            }
        } catch (Exception e) {
            // A KSException thrown inside the try, such as not-logged-in or an unrecognised
            // endpoint, keeps its response. Other exceptions become KS_ERROR_UNKNOWN.
            e.printStackTrace();
            Log.e(LOG_TAG, "Unknown error while processing VPNURequest" + e.getMessage());
            if (e instanceof KSException) {
                response = ((KSException) e).getResponse();
            } else {
                response = new KSDefaultResponse(e, KSResponse.KS_ERROR_UNKNOWN);
            }
        }

        if (!response.isResultSuccessful()) {
            throw new KSException(response);
        }

        return response;
    }

    @Override
    public void cancelAllRequests() {
        KSHttpClient.getInstance().cancelAllRequests();
    }

    @Override
    public KSException getLocalizedException(int responseCode) {
        return new KSException(
                localizeRequestError(new KSDefaultResponse(responseCode))
        );
    }

    @Override
    public void cleanSession() {
        this.authDataSource = null;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void setRequestBuilder(KSRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public KSRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public void setLocalizedResponseProvider(@Nullable LocalizedResponseProvider provider) {
        this.localizedResponseProvider = provider;
    }

    @Override
    public void setAuthDelegate(@Nullable KSAuthDelegate delegate) {
        if (authDataSource != null) {
            authDataSource.setAuthDelegate(delegate);
        }
    }

    /**
     * Reads the result code from the JSON body, then either stores the session, renews it and
     * resends, or turns the response into an error with the server's message. A code of -1 (none
     * found) falls into the default branch.
     */
    private KSResponse prepareServerResponse(final KSDefaultRequest request, KSResponse response) {
        try {
            JSONObject result = new JSONObject(response.getResponseMessage());

            int errorCode = -1;

            // Example: a body of {"errors":[{"code":C,"short_desc":"bad"}],"meta":{}} gives
            // errorCode C, and the default branch then sets the message to "bad".
            if (getRespCode(result, response) != -1) {
                errorCode = getRespCode(result, response);
            }

            switch (errorCode) {
                case KSResponse.KS_RESULT_CODE_SUCCESS:
                    if (result.has(SESSION_PARAMETER)) {
                        String sessionID = result.getString(SESSION_PARAMETER);
                        // The credentials come from the "login" and "password" parameters of the
                        // request that produced the session, and are stored next to the new
                        // session ID.
                        String email = request.getParameterObject("login");
                        String password = request.getParameterObject("password");

                        if (authDataSource != null) {
                            authDataSource.setLogin(email);
                            authDataSource.setPassword(password);
                        } else {
                            // Built from the current request builder, which it presumably needs in
                            // order to create buildUpdateSessionRequest later.
                            authDataSource = new KSAuthDataSource(requestBuilder, email, password);
                        }

                        authDataSource.setSessionID(sessionID);
                        if (isSaveCredentialsEnabled()) {
                            KSAuthDataSource.saveInstance(authDataSource);
                        }
                        // The session and related keys are stripped from the body, so callers
                        // receive the JSON without them.
                        result.remove(SESSION_PARAMETER);
                        result.remove("ws_session");
                        result.remove("ssi_saved_native_pass");
                        result.remove("cryptokeys");
                        result.remove("eventsession");
                        response.setResponseMessage(result.toString());
                    } else {
                        response.setResponseMessage(result.toString());
                    }
                    break;
                case KSResponse.KS_ERROR_SESSION_SOURED:
                    // renew the session and repeat the request once; a 503 on the repeat gives 2500
                    try {
                        // A resend happens only when auth data exists and this request has not
                        // been resent before. The update request goes through sendRequest and this
                        // same parsing, so a session in its reply is stored before the resend.
                        if (authDataSource != null && !request.repeated) {
                            KSResponse authResponse = sendRequest(authDataSource.buildUpdateSessionRequest());
                            if (authResponse.isResultSuccessful()) {
                                request.repeated = true;
                                response = sendRequest(request);
                            } else {
                                response = new KSDefaultResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER);
                            }
                        } else {
                            response = new KSDefaultResponse(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER);
                        }
                    } catch (KSException localException) {
                        response = localException.getResponse();
                    }

                    break;
                default:
                    // The message becomes null or "" when the body has no usable error text.
                    response.setResponseCode(errorCode);
                    response.setResponseMessage(parseErrorResponseFromServer(result));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "KS_ERROR_UNEXPECTED_SERVER_RESPONSE!");
            response = new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }

        return response;
    }

    /**
     * Returns the provider's replacement, or the input unchanged when no provider is set.
     */
    private KSResponse localizeRequestError(KSResponse response) {
        KSResponse finalResponse = response;
        if (getLocalizedResponseProvider() != null) {
            finalResponse = getLocalizedResponseProvider().getLocalizedResponse(response);
        }

        return finalResponse;
    }

    /**
     * With both "errors" and "meta" present, the result is the first error's short_desc, or null
     * if the array is empty or the field is missing. Otherwise the result is the "error" value or
     * "". A JSONException leaves it null.
     */
    private String parseErrorResponseFromServer(JSONObject JSONResponse) {
        String result = null;
        try {
            if(JSONResponse.has("errors") && JSONResponse.has("meta")) {
                JSONArray errors = JSONResponse.getJSONArray("errors");
                if(errors.length() > 0){
                    JSONObject errorDetails = errors.getJSONObject(0);
                    if(errorDetails.has("short_desc")){
                        result = errorDetails.getString("short_desc");
                    }
                }
            } else {
                result = JSONResponse.has("error") ? JSONResponse.getString("error") : "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks "response", then "responce", then the "errors"/"meta" format, in that order,
     * returning -1 if none applies. Example: {"errors":[{"code":C}],"meta":{}} gives C, while
     * {"errors":[],"meta":{}} gives the transport's own code.
     */
    private int getRespCode(JSONObject JSONResponse, KSResponse defaultResponse) {
        int rc = -1;
        try {
            if(JSONResponse.has("response")){
                rc = JSONResponse.getInt("response");
            } else if(JSONResponse.has("responce")) {
                rc = JSONResponse.getInt("responce");
            } else if(JSONResponse.has("errors")&& JSONResponse.has("meta")){
                JSONArray errors = JSONResponse.getJSONArray("errors");
                if(errors.length() > 0) {
                    JSONObject errorDetails = errors.getJSONObject(0);
                    if(errorDetails.has("code")){
                        rc = errorDetails.getInt("code");
                    }
                } else {
                    rc = defaultResponse.getResponseCode();
                }
            }
        } catch (JSONException e) {
            // A non-integer code value lands here, and -1 is returned.
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Maps each fixed endpoint type to a base URI from KSHttpClient; the custom type uses the URL
     * carried by the request.
     */
    private String getURLString(KSDefaultRequest request) throws KSException {
        Log.v(LOG_TAG, "getURLString " + request.getEndpointType().toString());
        String url = null;
        switch (request.getEndpointType()) {
            case VPNURequestEndpointTypeDordeZoAuth:
                url = KSHttpClient.getSimplexAuthURI();
                break;

            case VPNURequestEndpointTypeServiceAPI:
                url = KSHttpClient.getServiceAPIURI();
                break;

            case VPNURequestEndpointTypeDordeZoAPI:
                url = KSHttpClient.getSimplexAPIURI();
                break;

            case BVPNURequestEndpointTypeAPI:
                url = KSHttpClient.getBvpnAPIURI();
                break;

            case VPNURequestEndpointTypeCustom:
                url = request.getCustomUrl();
                break;
        }

        // A type not listed above leaves the URL null, which is reported as KS_ERROR_UNKNOWN.
        if (url != null) {
            return url;
        } else {
            Log.e(LOG_TAG, "can not recognize endpoint type!");
            throw new KSException(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN));
        }
    }

    /**
     * Turns Volley's success or error callback into a KSResponse and then calls
     * onResponseReceived. The anonymous subclass in sendRequest uses that call to post-process the
     * response and wake the waiting thread.
     */
    private abstract class VolleyResponseHandler implements Response.Listener<String>, Response.ErrorListener {

        private KSResponse response;

        @Override
        public void onResponse(String response) {
            Log.v(LOG_TAG, "VolleyResponseHandler onResponse, length: " + (response != null ? response.length() : 0));
            // Every body Volley delivers as a success is first marked KS_RESULT_CODE_SUCCESS; its
            // JSON decides the real code later.
            this.response = new KSDefaultResponse(KSResponse.KS_RESULT_CODE_SUCCESS, response);
            onResponseReceived();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.networkResponse != null) {
                // The raw bytes are decoded with the platform default charset.
                String body = new String(error.networkResponse.data);

                Log.v(LOG_TAG, "VolleyResponseHandler onErrorResponse " +
                        error.networkResponse.statusCode + " " + error.getMessage());

                // new API errors are handled like a regular server response
                if (isNewApi(body)) {
                    this.response = new KSDefaultResponse(KSResponse.KS_RESULT_CODE_SUCCESS, body);
                } else {
                    // For old-format errors, the HTTP status becomes the response code and
                    // Volley's message becomes the text.
                    this.response = new KSDefaultResponse(error.networkResponse.statusCode, error.getMessage());
                }
            } else {
                // With no network response available, the error becomes KS_GENERAL_SERVER_ERROR.
                this.response = new KSDefaultResponse(KSResponse.KS_GENERAL_SERVER_ERROR);
            }

            onResponseReceived();
        }

        /**
         * True only for a JSON object that has both "errors" and "meta". A non-JSON body returns
         * false.
         */
        public boolean isNewApi(String response) {
            try {
                JSONObject JSONResponse = new JSONObject(response);
                return JSONResponse.has("errors") && JSONResponse.has("meta");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public abstract void onResponseReceived();

        public boolean isResultSuccessful() {
            // Valid only after one of the callbacks has set the response; before that the field is
            // null.
            return response.isResultSuccessful();
        }

        public KSResponse getResponse() {
            return response;
        }

        public void setResponse(KSResponse response) {
            this.response = response;
        }
    }

    /**
     * The image counterpart of VolleyResponseHandler; it wraps the container's bitmap in a
     * KSDefaultImageResponse.
     */
    private abstract class VolleyImageResponseHandler implements ImageLoader.ImageListener {

        private KSResponse response;

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            this.response = new KSDefaultImageResponse(KSResponse.KS_RESULT_CODE_SUCCESS, response.getBitmap());
            onResponseReceived();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.networkResponse != null) {

                Log.v(LOG_TAG, "VolleyResponseHandler onErrorResponse " +
                        error.networkResponse.statusCode + " " + error.getMessage());

                // Image errors produce a plain KSDefaultResponse, which sendImageRequest rejects
                // through its type check.
                this.response = new KSDefaultResponse(error.networkResponse.statusCode, error.getMessage());

            } else {
                this.response = new KSDefaultResponse(KSResponse.KS_GENERAL_SERVER_ERROR);
            }

            onResponseReceived();
        }

        public abstract void onResponseReceived();

        public boolean isResultSuccessful() {
            return response.isResultSuccessful();
        }

        public KSResponse getResponse() {
            return response;
        }

        public void setResponse(KSResponse response) {
            this.response = response;
        }
    }

    private LocalizedResponseProvider getLocalizedResponseProvider() {
        return localizedResponseProvider;
    }

    private boolean isSaveCredentialsEnabled() {
        return saveCredentialsEnabled;
    }

    /**
     * Enabling this with no auth data held loads the shared KSAuthDataSource instance, so session
     * requests can use stored credentials.
     */
    private void setSaveCredentialsEnabled(boolean saveCredentialsEnabled) {
        this.saveCredentialsEnabled = saveCredentialsEnabled;
        if(saveCredentialsEnabled && authDataSource == null){
            this.authDataSource = KSAuthDataSource.getInstance();
        }
    }
}
