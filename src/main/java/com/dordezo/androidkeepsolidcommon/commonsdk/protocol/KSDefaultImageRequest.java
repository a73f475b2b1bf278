/*
 * Immutable value object for an image fetch: a url plus a maximum width and height, which default
 * to 0 when only a url is given. A request counts as valid when its url is neither null nor empty.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;

public class KSDefaultImageRequest implements KSImageRequest {

    private static final int DEFAULT_WIDTH_VALUE = 0;
    private static final int DEFAULT_HEIGHT_VALUE = 0;
    private String url;
    private int maxWidth;
    private int maxHeight;

    /**
     * Chains to the url-only constructor first, then replaces its 0 defaults with the given sizes,
     * which are not range-checked.
     */
    public KSDefaultImageRequest(String url, int width, int height) {
        this(url);
        this.maxWidth = width;
        this.maxHeight = height;
    }

    public KSDefaultImageRequest(String url) {
        this.url = url;
        maxWidth = DEFAULT_WIDTH_VALUE;
        maxHeight = DEFAULT_HEIGHT_VALUE;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public boolean isValidRequest() {
        return !TextUtils.isEmpty(url);
    }
}
