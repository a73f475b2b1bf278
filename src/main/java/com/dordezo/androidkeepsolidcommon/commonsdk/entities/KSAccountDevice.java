package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device of the account, from a merged user-device and VPN-device record.
 */
public class KSAccountDevice {
    private final String identifier;

    public KSAccountDevice(JSONObject jsonObject) throws JSONException {
        identifier = jsonObject.getString("deviceid");
    }

    /**
     * The VPN device id, as vpn_session_history_by_device expects it.
     */
    public String getIdentifier() {
        return identifier;
    }
}
