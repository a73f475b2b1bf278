package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

/**
 * Holds the one KSStringProvider used process-wide. It is created lazily without locking and
 * starts with KSDefaultStringProvider. init swaps in another provider, and calls made before init
 * use the default.
 */
public class KSStringProviderManager {
    private static KSStringProviderManager mInstance;
    private KSStringProvider stringProvider;

    private KSStringProviderManager() {
        stringProvider = new KSDefaultStringProvider();
    }

    public static KSStringProviderManager getInstance() {
        if ( mInstance == null ) {
            mInstance = new KSStringProviderManager();
        }

        return mInstance;
    }

    public void init( KSStringProvider stringProvider ) {
        this.stringProvider = stringProvider;
    }

    public KSStringProvider getStringProvider() {
        return stringProvider;
    }
}
