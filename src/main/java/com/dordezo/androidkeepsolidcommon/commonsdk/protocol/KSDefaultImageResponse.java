/*
 * Response type for image fetches that adds a bitmap to KSDefaultResponse.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;

/**
 * Response implementation
 */
public class KSDefaultImageResponse extends KSDefaultResponse implements KSImageResponse{


    private Bitmap bitmap;

    public KSDefaultImageResponse(Exception e, int errorCode) {
        super(e, errorCode);
    }

    public KSDefaultImageResponse(int code) {
        super(code);
    }

    public KSDefaultImageResponse(int code, String responseText) {
        super(code, responseText);
    }

    /**
     * Only this constructor sets the bitmap, and it passes null response text; the other three
     * leave the bitmap null, which KSDefaultImageLoader treats as an unexpected server response.
     */
    public KSDefaultImageResponse(int code, Bitmap bitmap) {
        super(code, null);
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
