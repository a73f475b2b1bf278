package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.support.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs the managers' blocking calls on their executor.
 */
public class VPNUAsyncClient {

    private final ExecutorService executor;

    public VPNUAsyncClient(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * The future gives the task's result or its exception; the callback, when given, receives the
     * same outcome first.
     */
    public <T> Future<T> submitTask(final Callable<T> task, @Nullable final VPNUCallback<T> callback) {
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                T result;
                try {
                    result = task.call();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                    throw e;
                }
                if (callback != null) {
                    callback.onComplete(result);
                }
                return result;
            }
        });
    }
}
