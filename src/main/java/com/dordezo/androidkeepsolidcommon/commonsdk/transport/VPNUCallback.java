package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

/**
 * Receives the outcome of a task submitted to VPNUAsyncClient, on the task's thread.
 */
public interface VPNUCallback<T> {

    void onComplete(T result);

    void onException(Exception exception);
}
