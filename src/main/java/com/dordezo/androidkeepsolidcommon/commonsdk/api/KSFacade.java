/*
 * Builds and holds the SDK's service objects so callers reach them through one place. prepare
 * initializes the preference, app-info and localized-message singletons with the context, builds a
 * request builder from the app ID, secret and base URL, and configures the transport singleton
 * with that builder and message provider. Each service manager is then constructed over that one
 * transport, so all of them send through the same builder and message provider. Every getter
 * returns null until prepare has run, so prepare must come first.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSDefaultLocalizedResponseProvider;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.LocalizedResponseProvider;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultRequestTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;

/**
 * The provider with managers across all SDK.
 */
public class KSFacade
{

    /**
     * Assigned only by prepare; each of these fields is null before that call.
     */
    private KSAuthorizer authorizer;
    private KSAccountManager accountManager;
    private KSPurchaseManager purchaseManager;
    private KSImageLoader imageLoader;
    private KSTransport requestTransport;
    private KSRequestBuilder requestBuilder;
    private LocalizedResponseProvider responsesContainer;

    /**
     * The order matters: the message provider must be initialized before the transport receives
     * it, and the transport must be configured before the managers are built around it. Calling
     * prepare again creates new managers and a new request builder, but the transport is the one
     * returned by KSDefaultRequestTransport.getInstance().
     */
    public void prepare(Context context, String appID, String appSecret, String baseURL)
    {
        KSPreferencesManager.getInstance().init(context);
        SXDevAppInfoManager.getInstance().init(context);

        // init stores the application context and builds the code-to-message map, which
        // getLocalizedResponse later reads.
        KSDefaultLocalizedResponseProvider.getInstance().init(context);
        this.responsesContainer = KSDefaultLocalizedResponseProvider.getInstance();

        this.requestBuilder = new KSDefaultRequestBuilder(appID, appSecret, baseURL);

        // The builder and message provider are set on the transport before any manager wraps it,
        // so the first request already has both.
        KSDefaultRequestTransport transport = KSDefaultRequestTransport.getInstance();
        transport.init(context);
        transport.setLocalizedResponseProvider(this.responsesContainer);
        transport.setRequestBuilder(this.requestBuilder);
        this.requestTransport = transport;
        this.authorizer = new KSDefaultAuthorizer(this.requestTransport);
        this.accountManager = new KSDefaultAccountManager(this.requestTransport);
        this.purchaseManager = new KSDefaultPurchaseManager(this.requestTransport);
        this.imageLoader = new KSDefaultImageLoader(this.requestTransport);
    }

    public KSAuthorizer getAuthorizer()
    {
        return this.authorizer;
    }

    public KSAccountManager getAccountManager()
    {
        return this.accountManager;
    }

    public KSPurchaseManager getPurchaseManager()
    {
        return this.purchaseManager;
    }

    public KSTransport getRequestTransport() {
        return this.requestTransport;
    }

    public KSImageLoader getImageLoader() {
        return this.imageLoader;
    }

    public KSRequestBuilder getRequestBuilder()
    {
        return this.requestBuilder;
    }

    public LocalizedResponseProvider getResponsesContainer()
    {
        return this.responsesContainer;
    }

    /**
     * Requires prepare to have run, since requestTransport is null before it. Both the facade's
     * field and the transport are updated so that getResponsesContainer matches the provider the
     * transport actually uses.
     */
    public void setResponsesContainer(LocalizedResponseProvider responsesContainer)
    {
        this.responsesContainer = responsesContainer;
        this.requestTransport.setLocalizedResponseProvider(this.responsesContainer);
    }
}
