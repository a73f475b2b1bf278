/*
 * Builds KSDefaultRequest and KSDefaultImageRequest objects, choosing the endpoint type by method:
 * auth, service API, the other API type, a custom url or BVPNURequestEndpointTypeAPI. The
 * constructor and setters write the application id, secret and version into KSDefaultRequest's
 * static fields. Requests read those values when their parameters and headers are built, so they
 * apply to every request, and the most recently set values win when several builders exist.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;

import java.util.HashMap;

public class KSDefaultRequestBuilder implements KSRequestBuilder {
    public KSDefaultRequestBuilder(String applicationId, String applicationSecret, String applicationVersion) {
        setApplicationID(applicationId);
        setApplicationSecret(applicationSecret);
        setApplicationVersion(applicationVersion);
    }

    @Override
    public void setApplicationID(String applicationId) {
        KSDefaultRequest.setApplicationID(applicationId);
    }

    @Override
    public void setApplicationSecret(String applicationSecret) {
        KSDefaultRequest.setApplicationSecret(applicationSecret);
    }

    public void setApplicationVersion(String applicationVersion) {
        KSDefaultRequest.setApplicationVersion(applicationVersion);
    }

    @Override
    public KSRequest buildAuthRequest(String action) {
        // Auth requests start session-bound like all action requests; KSAuthDataSource clears that
        // flag for session renewal.
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAuth, action);
    }

    @Override
    public KSRequest buildAuthRequest(String action, HashMap<String, String> params) {
        // The given parameters are copied into the request after the action parameter, so an
        // "action" key among them overrides it.
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAuth, action, params);
    }

    @Override
    public KSRequest buildAPIRequest(String action) {
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeServiceAPI, action);
    }

    @Override
    public KSRequest buildAPIRequest(String action, HashMap<String, String> params) {
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeServiceAPI, action, params);
    }

    @Override
    public KSRequest buildDordeZoAPIRequest(String action) {
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAPI, action);
    }

    @Override
    public KSRequest buildDordeZoAPIRequest(String action, HashMap<String, String> params) {
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.VPNURequestEndpointTypeDordeZoAPI, action, params);
    }


    @Override
    public KSRequest buildCustomRequest(String url) {
        // Custom-url requests get no default device parameters, no signature and no session flag.
        return new KSDefaultRequest(url);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> params) {
        return new KSDefaultRequest(url, params);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> params, KSRequest.METHOD method) {
        return new KSDefaultRequest(url, params, method);
    }

    @Override
    public KSRequest buildCustomRequest(String url, HashMap<String, String> parameters,
                                        HashMap<String, String> headers,
                                        KSRequest.METHOD method) {
        // Parameters and headers are copied into the request's own maps, so later changes to the
        // passed maps do not reach it.
        return new KSDefaultRequest(url, parameters, headers, method);
    }

    @Override
    public KSImageRequest buildImageRequest(String url, int width, int height) {
        // Width and height are passed through without checks; the url-only variant below sets both
        // to 0.
        return new KSDefaultImageRequest(url, width, height);
    }

    @Override
    public KSImageRequest buildImageRequest(String url) {
        return new KSDefaultImageRequest(url);
    }


    @Override
    public KSRequest buildBvpnCustomRequest(String action) {
        // Same action-request form as the API builders, but with the BVPNURequestEndpointTypeAPI
        // endpoint type.
        return new KSDefaultRequest(KSRequest.VPNURequestEndpointType.BVPNURequestEndpointTypeAPI, action);
    }
}
