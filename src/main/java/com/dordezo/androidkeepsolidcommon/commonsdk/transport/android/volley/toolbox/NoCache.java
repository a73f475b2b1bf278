package com.dordezo.androidkeepsolidcommon.commonsdk.transport.android.volley.toolbox;

import com.android.volley.Cache;

/**
 * A cache that doesn't.
 */
public class NoCache implements Cache {

    @Override
    public void initialize() {
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
    }

    @Override
    public Entry get(String key) {
        // Always a miss, so every request goes to the network; put above stores nothing for later
        // reads.
        return null;
    }

    @Override
    public void remove(String key) {

    }

    @Override
    public void put(String key, Entry entry) {
    }

    @Override
    public void clear() {
    }
}
