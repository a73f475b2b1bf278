/*
 * Fetches images through a KSTransport, either blocking or on a background thread. Both blocking
 * loadImage overloads reject a null or empty url, build an image request with the transport's
 * request builder and pass it to sendImageRequest, which turns a response without a bitmap into an
 * exception. The async overloads wrap the matching blocking call in a Callable and submit it, with
 * the optional callback, to a VPNUAsyncClient backed by this instance's own cached thread pool.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class KSDefaultImageLoader implements KSImageLoader {

    private static final String LOG_TAG = KSDefaultImageLoader.class.getSimpleName();

    /**
     * Taken from the transport once at construction, and used for every request this loader
     * builds.
     */
    private final KSRequestBuilder requestBuilder;
    private KSTransport transport;
    private VPNUAsyncClient client;

    public KSDefaultImageLoader(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();

        // Each loader makes its own cached pool, so threads are created on demand and are not
        // shared with other managers built the same way.
        ExecutorService executorService = Executors.newCachedThreadPool();
        client = new VPNUAsyncClient(executorService);
    }

    @Override
    public Bitmap loadImage(@NonNull final String url) throws KSException {
        Log.v(LOG_TAG, "loadImage " + url);

        // TextUtils.isEmpty is true for both null and "", so the @NonNull annotation is backed by
        // a runtime check that throws the transport's localized KS_INVALID_PARAMS exception.
        if (TextUtils.isEmpty(url)) {
            Log.e(LOG_TAG, "icon must be not null!");
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        }

        KSImageRequest imageRequest = requestBuilder.buildImageRequest(url);
        return sendImageRequest(imageRequest);
    }

    @Override
    public Future<Bitmap> loadImageAsync(@NonNull final String url,
                                         @Nullable final VPNUCallback<Bitmap> callback) {
        // The task calls the blocking loadImage on a pool thread, so the same empty-url check and
        // null-bitmap check apply, and the returned Future yields the loaded bitmap.
        return client.submitTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loadImage(url);
            }
        }, callback);
    }

    @Override
    public Bitmap loadImage(@NonNull String url, int maxWidth, int maxHeight) throws KSException {
        Log.v(LOG_TAG, "loadImage " + url);

        if (TextUtils.isEmpty(url)) {
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        }

        // The size limits are passed through without range checks; the url-only overload leaves
        // both at 0 in KSDefaultImageRequest.
        KSImageRequest imageRequest = requestBuilder.buildImageRequest(url, maxWidth, maxHeight);
        return sendImageRequest(imageRequest);
    }

    @Override
    public Future<Bitmap> loadImageAsync(@NonNull final String url,
                                         final int maxWidth,
                                         final int maxHeight,
                                         @Nullable final VPNUCallback<Bitmap> callback) {
        return client.submitTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loadImage(url, maxWidth, maxHeight);
            }
        }, callback);
    }

    @NonNull
    private Bitmap sendImageRequest(@NonNull KSImageRequest request) throws KSException {
        KSImageResponse response = transport.sendImageRequest(request);
        // A response built without a bitmap, such as a KSDefaultImageResponse from its code-only
        // constructors, ends up here as KS_ERROR_UNEXPECTED_SERVER_RESPONSE, so callers never get
        // null back.
        if (response.getBitmap() == null) {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
        return response.getBitmap();
    }
}
