/*
 * Holds one purchase receipt and its id, a subscription flag, a flag for whether it still needs
 * charging and an optional map of extra details.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.util.HashMap;

public class KSPurchaseItem {
    private String receipt;
    private String purchaseID;
    private boolean subscription;
    private boolean needCharge;
    private HashMap<String, String> additionalInfo;

    public KSPurchaseItem(String receipt, String purchaseId, boolean subscription) {
        this.receipt = receipt;
        this.purchaseID = purchaseId;
        this.subscription = subscription;
        // Every new item starts as needing a charge; only setNeedCharge changes that.
        this.needCharge = true;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public void setNeedCharge(boolean needCharge) {
        this.needCharge = needCharge;
    }

    public boolean isSubscription() {
        return subscription;
    }

    /**
     * Null until setAdditionalInfo is called; the stored map itself is returned, so edits by the
     * caller change this item.
     */
    public HashMap<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(HashMap<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
