/*
 * Records whether the latest callback was a confirmation or a cancellation, starting out
 * unconfirmed.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

public class ConfirmationDialogListener {
    private boolean confirmed = false;

    public void onConfirmed() {
        this.confirmed = true;
    }

    public void onCancelled() {
        this.confirmed = false;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
