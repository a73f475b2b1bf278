package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import com.android.volley.Request;

/**
 * A request made by KSRequestBuilder and sent by KSTransport.
 */
public interface KSRequest
{
    /**
     * Which base URL the request goes to; Custom requests carry their own URL.
     */
    enum VPNURequestEndpointType {
        VPNURequestEndpointTypeDordeZoAuth,
        VPNURequestEndpointTypeServiceAPI,
        VPNURequestEndpointTypeDordeZoAPI,
        BVPNURequestEndpointTypeAPI,
        VPNURequestEndpointTypeCustom
    }

    /**
     * HTTP method; value() is the matching Volley Request.Method code.
     */
    enum METHOD {
        PUT(Request.Method.PUT);

        private final int value;

        METHOD(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    void putParameterObject(String key, String obj);

    void setUseSession(boolean useSession);
}
