/*
 * Carries a plain result code and message. It counts as successful exactly when the code equals
 * KS_RESULT_CODE_SUCCESS, and the transport rewrites both fields after parsing a server body.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

public class KSDefaultResponse implements KSResponse {

    private int responseCode;
    private String responseMsg;

    /**
     * The message is e.getMessage(), which is null for exceptions created without one.
     */
    public KSDefaultResponse(Exception e, int responseCode) {
        init(e, responseCode);
    }

    /**
     * Used where only a code is known, leaving the message null.
     */
    public KSDefaultResponse(int responseCode) {
        this(responseCode, null);
    }

    public KSDefaultResponse(int responseCode, String responseMsg) {
        init(responseCode, responseMsg);
    }

    public void init(int responseCode, String responseMsg) {
        this.responseCode = responseCode;
        this.responseMsg = responseMsg;
    }

    public void init(Exception e, int responseCode) {
        this.responseCode = responseCode;
        this.responseMsg = e.getMessage();
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String getResponseMessage() {
        return responseMsg;
    }

    @Override
    public void setResponseMessage(String responseMessage) {
        this.responseMsg = responseMessage;
    }

    @Override
    public boolean isResultSuccessful() {
        return responseCode == KS_RESULT_CODE_SUCCESS;
    }
}
