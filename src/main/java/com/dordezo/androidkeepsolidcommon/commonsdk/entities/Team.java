/*
 * Parses a team JSON object into its id, its name and a list of servers, building one VPNUServer
 * per array entry.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team {
    private final int id;
    private final String name;
    private final List<VPNUServer> servers;

    public Team(@NonNull JSONObject jsonObject) throws JSONException {
        // id and name are required; getInt or getString throws JSONException if either is missing.
        id = jsonObject.getInt("id");
        name = jsonObject.getString("name");
        // servers is null both when the key is missing and when the array is empty, so callers
        // never receive an empty list.
        servers = jsonObject.has("servers") ? parsServers(jsonObject.getJSONArray("servers")) : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<VPNUServer> getServers() {
        return servers;
    }

    //private methods

    private List<VPNUServer> parsServers(@NonNull JSONArray jsonArray) throws JSONException{
        if (jsonArray.length() == 0) {
            return null;
        }
        List<VPNUServer> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i ++) {
            list.add(new VPNUServer(jsonArray.getJSONObject(i)));
        }

        return list;

    }
}
