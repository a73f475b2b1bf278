package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {

    /**
     * Indents a JSON object for the log; anything else is returned as it is.
     */
    public static String prepareJson(String json) {
        try {
            return new JSONObject(json).toString(2);
        } catch (JSONException e) {
            return json;
        }
    }
}
