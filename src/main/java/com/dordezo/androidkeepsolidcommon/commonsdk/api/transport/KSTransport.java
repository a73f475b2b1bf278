/*
 * Contract for sending built requests and image requests, returning responses or throwing
 * KSException. It also holds the request builder, localized message provider and optional auth
 * delegate that KSFacade.prepare sets before any manager uses it.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;

public interface KSTransport
{
    KSResponse sendRequest(KSRequest request) throws KSException;

    KSImageResponse sendImageRequest(KSImageRequest request) throws KSException;

    /**
     * Cancels all pending requests.
     */
    void cancelAllRequests();

    void cleanSession();

    /**
     * Accepts null, which presumably clears the delegate.
     */
    void setAuthDelegate(@Nullable KSAuthDelegate authDelegate);

    void setLocalizedResponseProvider(LocalizedResponseProvider responsesContainer);

    Context getContext();

    KSException getLocalizedException(int responseCode);

    void setRequestBuilder(KSRequestBuilder requestBuilder);

    KSRequestBuilder getRequestBuilder();
}
