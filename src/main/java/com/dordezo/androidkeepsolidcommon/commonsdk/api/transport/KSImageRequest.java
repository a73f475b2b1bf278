package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

/**
 * An image to load by URL, scaled down to at most the given size (0 = no limit).
 */
public interface KSImageRequest
{
    String getUrl();

    int getMaxWidth();

    int getMaxHeight();

    boolean isValidRequest();
}
