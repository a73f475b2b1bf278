/*
 * Wraps a native client loaded from the wise2-client-wrapper library. It exposes the asynchronous
 * start and stop calls, plus a blocking start that parks the caller on a semaphore until a
 * Wise2ClientCallback method releases it.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.util.concurrent.Semaphore;

public class Wise2Client {
    private static final String LOG_TAG = Wise2Client.class.getSimpleName();

    public static native void startClient(String config, Wise2ClientCallback callback);
    public static native void stopClient();

    /**
     * Starts wise2 client synchronously
     * @param config configuration of client
     * @return status of wise2 client after starting
     */
    public static boolean startClientSynchronized(String config) {
        // One-element array so the anonymous callback can write the result; it stays false unless
        // onStart runs.
        final boolean[] status = {false};
        Log.d(LOG_TAG, "Starting wise2 client synchronously.");
        Semaphore sync = new Semaphore(1);

        try {
            // Takes the only permit up front, so the second acquire below blocks until a callback
            // calls release.
            sync.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return status[0];
        }
        startClient(config, new Wise2ClientCallback() {
            @Override
            public void onStart() {
                Log.d(LOG_TAG, "Wise2 client synchronously started.");
                status[0] = true;
                sync.release();
            }

            @Override
            public void onTerminate(boolean error) {
                // A termination without error leaves status as already set, so the method returns
                // true only if onStart ran.
                if(error == true) {
                    Log.e(LOG_TAG, "Wise2 started with error.");
                    status[0] = false;
                }
                sync.release();
            }
        });
        try {
            sync.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return status[0];
        }
        return status[0];
    }

    static {
        System.loadLibrary("wise2-client-wrapper");
    }
}
