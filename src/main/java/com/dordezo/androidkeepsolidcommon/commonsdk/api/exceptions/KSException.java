/*
 * Checked exception that carries the failed KSResponse. getMessage re-reads the response on every
 * call, so a later setResponseMessage shows up in the message; a null response throws in the
 * constructor.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

public class KSException extends Exception
{
    private KSResponse response;

    public KSException(KSResponse response)
    {
        super(response.getResponseMessage());

        this.response = response;
    }

    public KSResponse getResponse()
    {
        return this.response;
    }

    @Override
    public String getMessage() {
        return this.response.getResponseMessage();
    }
}
