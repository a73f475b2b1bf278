/*
 * Sends a purchase receipt to the service API for validation, either blocking or on a background
 * thread. validatePurchaseItem checks the item and builds an "apppurchase" API request. The
 * request carries the purchase id, the receipt, the fixed purchase type, the subscription and
 * charge flags, and any extra key/value pairs. It returns whether the transport's response reports
 * success. validatePurchaseItemAsync runs the same call on this instance's cached thread pool
 * through VPNUAsyncClient.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Default Purchase manager implementation
 */
public class KSDefaultPurchaseManager implements KSPurchaseManager {

    private static final String LOG_TAG = KSDefaultAccountManager.class.getSimpleName();
    private final KSRequestBuilder requestBuilder;
    private KSTransport transport;
    private VPNUAsyncClient client;

    /**
     * Sent as purch_type on every validation request and returned by getCurrentPurchaseType.
     */
    public static final String GOOGLE_PLAY_PURCHASE_TYPE = "google_play_purch";

    public KSDefaultPurchaseManager(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        ExecutorService executorService = Executors.newCachedThreadPool();
        client = new VPNUAsyncClient(executorService);
    }

    @Override
    public boolean validatePurchaseItem(@NonNull KSPurchaseItem purchaseItem) throws KSException {
        // A null item, or one with a null or empty purchase id or receipt, fails before any
        // request is built.
        if (purchaseItem == null || TextUtils.isEmpty(purchaseItem.getPurchaseID()) ||
                TextUtils.isEmpty(purchaseItem.getReceipt())) {
            throw transport.getLocalizedException(343);
        }

        KSRequest request = requestBuilder.buildAPIRequest("apppurchase");
        request.putParameterObject("purchaseid", purchaseItem.getPurchaseID());
        request.putParameterObject("receipt", purchaseItem.getReceipt());
        request.putParameterObject("purch_type", GOOGLE_PLAY_PURCHASE_TYPE);
        // Flags are sent as the strings "1" or "0"; for example, a subscription that needs no
        // charge sends autoRenewing "1" and charge "0".
        request.putParameterObject("autoRenewing", purchaseItem.isSubscription() ? (1 + "") : (0 + ""));
        request.putParameterObject("charge", purchaseItem.isNeedCharge() ? (1 + "") : (0 + ""));

        // Extra entries are written after the fixed ones into the same parameter map, so an entry
        // whose key matches one of them, such as "charge", replaces the computed value.
        if (purchaseItem.getAdditionalInfo() != null) {
            for (Map.Entry<String, String> entry : purchaseItem.getAdditionalInfo().entrySet()) {
                request.putParameterObject(entry.getKey(), entry.getValue());
            }
        }

        // Only the response's success flag is returned; no other response data reaches the caller.
        return transport.sendRequest(request).isResultSuccessful();
    }

    @Override
    public Future<Boolean> validatePurchaseItemAsync(@NonNull final KSPurchaseItem purchaseItem,
                                                     @Nullable final VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return validatePurchaseItem(purchaseItem);
            }
        }, callback);
    }

    public String getCurrentPurchaseType() {
        return GOOGLE_PLAY_PURCHASE_TYPE;
    }
}
