package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.concurrent.Future;

/**
 * The interface of purchase methods
 */
public interface KSPurchaseManager
{
    /**
     * Validate purchase for chosen payment method by receipt. Returns the result status of validation.
     * @param purchaseData Purchase receipt, signature and other data.
     * @return Result status of validation request.
     * @throws KSException
     */
    boolean validatePurchaseItem(@NonNull KSPurchaseItem purchaseData) throws KSException;

    /**
     * Asynchronous validation of the purchase by receipt.
     * @param purchaseData Purchase receipt, signature and other data.
     * @return Future task.
     */
    Future<Boolean> validatePurchaseItemAsync(@NonNull KSPurchaseItem purchaseData, @Nullable VPNUCallback<Boolean> callback);

}
