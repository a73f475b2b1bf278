/*
 * A loaded image response that exposes its decoded Android Bitmap.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.graphics.Bitmap;

public interface KSImageResponse
{
    Bitmap getBitmap();
}
