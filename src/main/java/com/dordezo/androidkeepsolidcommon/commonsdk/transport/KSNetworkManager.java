/*
 * Lazily creates one shared manager. Its init must run before addToRequestQueue or
 * cancelAllRequests, because both use the queue that init creates. The queue has no response cache
 * and sends through HttpURLConnection. The image loader shares that queue and keeps recent bitmaps
 * in memory, keyed by the string ImageLoader passes in.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * Holds the process-wide Volley request queue (no response cache) and the image loader on it.
 */
public class KSNetworkManager {

    /**
     * LruCache counts entries here because sizeOf is not overridden, so this caps the cache at 32
     * bitmaps by number, not by bytes.
     */
    private static final int IMAGE_CACHE_ENTRIES = 32;

    private static KSNetworkManager mInstance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private KSNetworkManager() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized KSNetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new KSNetworkManager();
        }
        return mInstance;
    }

    /**
     * Starts the queue once; later calls keep it.
     */
    public synchronized void init(Context context) {
        // Returning here keeps the running queue and loader, so requests already added stay
        // queued.
        if (requestQueue != null) {
            return;
        }
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // start() launches Volley's dispatcher threads; without it, queued requests would never be
        // sent.
        requestQueue.start();

        final LruCache<String, Bitmap> images = new LruCache<>(IMAGE_CACHE_ENTRIES);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return images.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                images.put(url, bitmap);
            }
        });
    }

    /**
     * The tag lets callers cancel this group with RequestQueue.cancelAll(tag); this throws
     * NullPointerException if init has not run.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void cancelAllRequests() {
        // The filter accepts every request, so all pending and in-flight requests are cancelled
        // whatever their tag.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
