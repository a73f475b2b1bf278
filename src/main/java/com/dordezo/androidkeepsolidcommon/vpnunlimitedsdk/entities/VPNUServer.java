/*
 * Holds one VPN server's location, naming, flag icon, load and deployment data. Instances are
 * built from fields or parsed from a server JSON object. Parsing fills in defaults for missing
 * keys, picks the flag URL key by a fixed preference order, and clears the coordinates of the
 * "Optimal" server. toJSON writes back only a subset of the fields, so a round trip resets
 * priority, vps, load, stage and the p2p flag to their parse defaults. equals and hashCode are
 * built on toString, with an extra rule that any two Optimal servers are equal.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNUServer {
    /**
     * Priority used when the JSON has no "priority" key.
     */
    public static final int DEFAULT_PRIORITY = -1;

    /**
     * isOptimal compares the server name against this exact, case-sensitive value.
     */
    public static final String OPTIMAL_SERVER_NAME = "Optimal";
    // here we store VPN server's data

    private KSLocationCoordinate2D coordinates;

    private String name;
    private String description;
    private String region;
    private String domain;
    private String iconUrl;
    private String streamingUrl;

    private Bitmap iconBitmap;

    private int priority;
    private boolean vps;
    private double normalizedWorkload;
    private boolean p2pRestricted;
    private boolean isStreaming;

    /**
     * Null when the field constructor is used; getDeployStatus then reports READY.
     */
    private DeployStatus deployStatus;

    /**
     * Leaves priority at 0, every flag false, load at 0.0 and deployStatus null.
     */
    public VPNUServer(KSLocationCoordinate2D coordinates, String name, String description, String region, String domain) {
        this.coordinates = coordinates;
        this.name = name;
        this.description = description;
        this.region = region;
        this.domain = domain;
    }

    /**
     * Each missing string key becomes "Unknown".
     */
    public VPNUServer(JSONObject jsonObject) throws JSONException {
        coordinates = new KSLocationCoordinate2D(jsonObject);
        name = jsonObject.has("name") ? jsonObject.getString("name") : "Unknown";
        description = jsonObject.has("description") ? jsonObject.getString("description") : "Unknown";
        region = jsonObject.has("region") ? jsonObject.getString("region") : "Unknown";
        domain = jsonObject.has("domain") ? jsonObject.getString("domain") : "Unknown";
        priority = jsonObject.has("priority") ? jsonObject.getInt("priority") : DEFAULT_PRIORITY;
        // vps is true only for a positive int.
        vps = jsonObject.has("vps") && jsonObject.getInt("vps") > 0;
        // A missing "stage" defaults to backend code 10, which maps to READY.
        deployStatus = DeployStatus.fromBackVal(jsonObject.optInt("stage", 10));
        // A missing "p2p_restricted" key counts as restricted (true).
        p2pRestricted = jsonObject.has("p2p_restricted") ? jsonObject.getBoolean("p2p_restricted") : true;

        streamingUrl = jsonObject.optString("stream_url", null);
        isStreaming = jsonObject.optBoolean("isStreaming", false);

        // An explicit JSON null is treated the same as a missing key, so the load is 0.0.
        if (jsonObject.has("network_load_normalized") && !jsonObject.isNull("network_load_normalized")) {
            normalizedWorkload = jsonObject.getDouble("network_load_normalized");
        } else {
            normalizedWorkload = 0.0d;
        }

        // Keys are checked in order: http 2x, https 2x, http 1x, then https 1x. The first key
        // present wins, even when a later one also exists.
        String iconUrlKey = null;
        if (jsonObject.has("flag_http_2x"))
            iconUrlKey = "flag_http_2x";
        else if (jsonObject.has("flag_https_2x"))
            iconUrlKey = "flag_https_2x";
        else if (jsonObject.has("flag_http_1x"))
            iconUrlKey = "flag_http_1x";
        else if (jsonObject.has("flag_https_1x"))
            iconUrlKey = "flag_https_1x";


        // Every "large" in the URL is replaced with "XXHDPI". A "small" URL is left unchanged
        // here, unlike in extractIconPath.
        iconUrl = ( iconUrlKey != null ) ? jsonObject.getString(iconUrlKey) : null;
        if (iconUrl != null)
            iconUrl = iconUrl.replace("large", "XXHDPI");

        // The Optimal entry has no real location, so it keeps null coordinates even if the JSON
        // had some.
        if (isOptimal())
            coordinates = null;
    }

    /**
     * Coordinates are written only when present. Priority, vps, stage, load, p2p and the stream
     * URL are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (coordinates != null) {
            coordinates.appendToJson(jsonObject);
        }

        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("region", region);
        jsonObject.put("domain", domain);
        // Storing the URL under the first-preference key means parsing the output picks it back
        // up. A null iconUrl is passed to put.
        jsonObject.put("flag_http_2x", iconUrl);
        jsonObject.put("isStreaming", isStreaming);

        return jsonObject;
    }

    /**
     * Picks a URL with the same key order as the JSON constructor. It replaces "large", or, only
     * when "large" is absent, "small", with "XXHDPI". Returns null when none of the four keys
     * exist.
     */
    public static String extractIconPath(JSONObject jsonObject) throws JSONException {
        String iconPath = null;
        String iconUrlKey = null;
        if (jsonObject.has("flag_http_2x"))
            iconUrlKey = "flag_http_2x";
        else if (jsonObject.has("flag_https_2x"))
            iconUrlKey = "flag_https_2x";
        else if (jsonObject.has("flag_http_1x"))
            iconUrlKey = "flag_http_1x";
        else if (jsonObject.has("flag_https_1x"))
            iconUrlKey = "flag_https_1x";


        iconPath = ( iconUrlKey != null ) ? jsonObject.getString(iconUrlKey) : null;
        if (iconPath != null) {
            if (iconPath.contains("large"))
                iconPath = iconPath.replace("large", "XXHDPI");
            else if (iconPath.contains("small"))
                iconPath = iconPath.replace("small", "XXHDPI");
        }

        return iconPath;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For the Optimal server the name is shown in place of the description.
     */
    public String getDescriptionStr() {
        if (isOptimal()) {
            return getName();
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KSLocationCoordinate2D getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(KSLocationCoordinate2D coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String toString() {
        // Equality and hashing depend on this exact format, so changing it changes which servers
        // compare equal.
        return "Server: " + name + ", " + region + ", " + description + ", " + coordinates;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the two toString hashes match, or when both servers are Optimal whatever
        // their other fields.
        return  o != null &&
                o instanceof VPNUServer &&
                (o.toString().hashCode() == hashCode() || (((VPNUServer)o).isOptimal()&&isOptimal()));
    }

    /**
     * A looser match than equals: only region and name are compared, and description and
     * coordinates are ignored.
     */
    public boolean isSame(Object o) {
        if (o != null && o instanceof VPNUServer) {
            if(((VPNUServer)o).getRegion().equals(this.getRegion()) && ((VPNUServer)o).getName().equals(this.getName()))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Plain concatenation with no separator: region "us" and name "East" give "usEast".
     */
    public String getUniqueStringId() {
        return getRegion() + getName();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean isOptimal() {
        if (getName().equals(OPTIMAL_SERVER_NAME)) {
            return true;
        }
        return false;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isVps() {
        return vps;
    }

    public void setVps(boolean vps) {
        this.vps = vps;
    }

    public double getNormalizedWorkload() {
        return normalizedWorkload;
    }

    public void setNormalizedWorkload(double normalizedWorkload) {
        this.normalizedWorkload = normalizedWorkload;
    }

    public boolean isP2pRestricted() {
        return p2pRestricted;
    }

    public void setP2pRestricted(boolean p2pRestricted) {
        this.p2pRestricted = p2pRestricted;
    }

    public DeployStatus getDeployStatus() {
        // Falls back to READY when no status was set, for example after the field constructor.
        if (deployStatus == null) {
            return DeployStatus.READY;
        }
        return deployStatus;
    }

    public void setDeployStatus(DeployStatus deployStatus) {
        this.deployStatus = deployStatus;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setStreaming(boolean streaming) {
        isStreaming = streaming;
    }

    /**
     * numVal is the local order (PURCHASED 0, DEPLOY 1, READY 2). It is not the backend code read
     * by fromBackVal.
     */
    public static enum DeployStatus {
        PURCHASED(0), DEPLOY(1), READY(2);
        private int numVal;
        private DeployStatus(int val) {
            numVal = val;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Backend codes map as follows: 1 to PURCHASED; 2 or 5 to DEPLOY; 4 or 10 to READY; any
         * other code to DEPLOY. For example, backend 2 gives DEPLOY even though READY has numVal
         * 2.
         */
        public static DeployStatus fromBackVal(int val) {
            switch (val) {
                case 2:
                case 5:
                    return DEPLOY;
                case 1:
                    return PURCHASED;
                case 4:
                case 10:
                    return READY;
            }
            return DEPLOY;
        }
    }
}
