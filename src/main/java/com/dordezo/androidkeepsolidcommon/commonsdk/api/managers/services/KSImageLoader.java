package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.concurrent.Future;

/**
 * The interface of image methods
 */
public interface KSImageLoader
{
    /**
     * Synchronous method for getting image. Returns Bitmap object if successful.
     * @param url The image URL.
     * @return Image.
     * @throws KSException
     */
    Bitmap loadImage(@NonNull String url) throws KSException;

    /**
     * Synchronous method for getting image of requested size. Returns Bitmap object if successful.
     * @param url The image URL.
     * @param width The requested width of image.
     * @param height The requested height of image.
     * @return Image of requested size.
     * @throws KSException
     */
    Bitmap loadImage(@NonNull String url, int width, int height) throws KSException;

    /**
     * Asynchronous method for getting image. Returns the Future object with future Bitmap image.
     * @param url The image URL.
     * @return Future task.
     */
    Future<Bitmap> loadImageAsync(@NonNull String url, @Nullable VPNUCallback<Bitmap> callback);

    /**
     * Asynchronous method for getting image of requested size. Returns the Future object with future Bitmap image.
     * @param url The image URL.
     * @param width The requested width of image.
     * @param height The requested height of image.
     * @return Future task.
     */
    Future<Bitmap> loadImageAsync(@NonNull String url, int width, int height, @Nullable VPNUCallback<Bitmap> callback);

}
