/*
 * Fetches the server list through the transport with the "vpnservers" API call and parses the
 * "servers" array into VPNUServer objects. It also rebuilds a cache of the "stream_servers"
 * entries, each flagged as streaming, on every successful fetch. getServers runs on the caller's
 * thread and returns only the regular list. getStreamingServers answers from the cache and falls
 * back to getServers to fill it when the cache is empty. The async variants wrap these same calls
 * as tasks for a VPNUAsyncClient built on a single-thread executor.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.services;

import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of {@link VPNUServersManager}
 */
public class VPNUDefaultServersManager implements VPNUServersManager {

    private static final String LOG_TAG = KSDefaultAccountManager.class.getSimpleName();

    private final KSRequestBuilder requestBuilder;
    private KSTransport transport;
    private VPNUAsyncClient client;
    /**
     * Volatile so a list swapped in by getServers on the executor thread is seen by threads that
     * later call getStreamingServers.
     */
    private volatile List<VPNUServer> streamingServers;

    public VPNUDefaultServersManager(KSTransport transport){
        this.transport = transport;
        requestBuilder = transport.getRequestBuilder();

        // One worker thread, created per manager instance and handed to the async client used by
        // both async methods.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        client = new VPNUAsyncClient(pool);

        streamingServers = new ArrayList<>();
    }

    @Override
    public List<VPNUServer> getServers() throws KSException {
        List<VPNUServer> result = new ArrayList<>();

        KSRequest request = requestBuilder.buildAPIRequest("vpnservers");
        // A KSException from the transport propagates unchanged, and the streaming cache keeps its
        // previous contents.
        KSResponse response = transport.sendRequest(request);

        try {
            JSONObject responseJson = new JSONObject(response.getResponseMessage());
            // getJSONArray throws when "servers" is missing or is not an array, so such a response
            // fails the whole call rather than yielding an empty list.
            JSONArray serversArrayJson = responseJson.getJSONArray("servers");

            Log.v(LOG_TAG,"serversArrayJson " + serversArrayJson.toString());

            for (int i = 0; i < serversArrayJson.length(); i++) {
                JSONObject serverJson = serversArrayJson.getJSONObject(i);

                VPNUServer server = new VPNUServer(serverJson);
                Log.d(LOG_TAG, "server: " + server);
                result.add(server);
            }

            // A new list replaces the cache once filled, so a list already handed to a caller
            // never changes; a response without "stream_servers" leaves it empty.
            List<VPNUServer> streaming = new ArrayList<>();

            // optJSONArray returns null for a missing or non-array value, so the streaming part is
            // optional, unlike "servers".
            JSONArray streamingServersJSON = responseJson.optJSONArray("stream_servers");
            if (streamingServersJSON != null && streamingServersJSON.length() > 0) {
                for (int i = 0; i < streamingServersJSON.length(); i++) {
                    JSONObject serverJson = streamingServersJSON.getJSONObject(i);

                    VPNUServer server = new VPNUServer(serverJson);
                    Log.d(LOG_TAG, "server Streaming: " + server);
                    server.setStreaming(true);
                    streaming.add(server);
                }
            }
            // Reached only after both arrays parsed; a JSONException in either loop skips this
            // assignment and the earlier cache stays in place.
            streamingServers = streaming;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            // Parse failures reach the caller as a KSException with code
            // KS_ERROR_UNEXPECTED_SERVER_RESPONSE; the JSONException is kept inside the response.
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }

        return result;
    }

    @Override
    public List<VPNUServer> getStreamingServers() throws KSException {
        // An empty cache counts as not loaded, so if the server sends no streaming servers, every
        // call fetches the full list again over the network.
        if (streamingServers == null || streamingServers.isEmpty()) {
            // The returned regular list is discarded; the call is made only for its side effect of
            // replacing streamingServers.
            getServers();
        }

        // Returns the cached list itself, not a copy; a later fetch swaps in a new list rather
        // than altering this one.
        return streamingServers;
    }

    @Override
    public Future<List<VPNUServer>> getStreamingServersAsync(@Nullable VPNUCallback<List<VPNUServer>> completion) {
        // The callable runs getStreamingServers on the executor thread, so a needed fetch also
        // happens off the caller's thread; completion may be null.
        return client.submitTask(new Callable<List<VPNUServer>>() {
            @Override
            public List<VPNUServer> call() throws Exception {
                return getStreamingServers();
            }
        }, completion);
    }

    @Override
    public Future<List<VPNUServer>> getServersAsync(@Nullable VPNUCallback<List<VPNUServer>> completion) {
        return client.submitTask(new Callable<List<VPNUServer>>() {
            @Override
            public List<VPNUServer> call() throws Exception {
                return getServers();
            }
        }, completion);
    }
}
