package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location read from the top-level "latitude" and "longitude" of a server or account record;
 * missing values read as 0.
 */
public class KSLocationCoordinate2D {
    private final double latitude;
    private final double longitude;

    public KSLocationCoordinate2D(JSONObject jsonObject) {
        latitude = jsonObject.optDouble("latitude", 0);
        longitude = jsonObject.optDouble("longitude", 0);
    }

    /**
     * Writes the same keys back, so the record can be parsed again.
     */
    public void appendToJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("latitude", latitude);
        jsonObject.put("longitude", longitude);
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
