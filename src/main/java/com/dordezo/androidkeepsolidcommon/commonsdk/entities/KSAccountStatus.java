/*
 * Parses an account status JSON object into fields for subscription time, traffic, VPN activity,
 * region and location. Every key is optional: missing strings become null, numbers 0 and booleans
 * false. The constructor reads keys in a fixed order inside one try block, so a JSONException on a
 * present but mistyped value stops parsing and leaves every later field at its default. The
 * protocol list and the flag URL are parsed by helpers that catch their own errors. timeLeftString
 * is never filled from JSON and changes only through its setter.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.DateComponents;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************
 *
  * KSAccountStatus.java
 *
 *
 *  Description:
 *   Stores data about user VPN connection status
 *
 ***************************************************************************/

public class KSAccountStatus {
    private static final String LOG_TAG = KSAccountStatus.class.getSimpleName();
    private boolean vpnActive;
    private long secondsLeft;
    private String expiredDate;
    private long trafficUsed;
    private String currentRegion;
    private String vpnUsername;
    private boolean expired;
    private String country;
    private String city;
    private String realIP;
    private String serverIP;
    private String vpnRegionDescription;
    private String flagURI;
    private KSLocationCoordinate2D coordinates;
    private String timeLeftString;
    private List<String> prefferedProtocol;
    private boolean trialPeriod;

    public KSAccountStatus(JSONObject jsonObject) {
        try {
            expiredDate = jsonObject.has("expiredtime") ? jsonObject.getString("expiredtime") : null;
            parsePrefferedProtocols(jsonObject);
            secondsLeft = jsonObject.has("timelast") ? jsonObject.getLong("timelast") : 0;
            // Expiry comes only from the remaining seconds: a missing or zero timelast marks the
            // account expired, and expiredtime plays no part.
            expired = this.secondsLeft == 0;
            trafficUsed = jsonObject.has("traffic_used") ? jsonObject.getLong("traffic_used") : 0;
            realIP = jsonObject.has("real_ip_address") ? jsonObject.getString("real_ip_address") : null;
            currentRegion = jsonObject.has("vpn_region") ? jsonObject.getString("vpn_region") : null;
            parseIconUrl(jsonObject);
            vpnActive = jsonObject.has("vpn_active") ? jsonObject.getBoolean("vpn_active") : false;
            vpnRegionDescription = jsonObject.has("vpn_region_description") ? jsonObject.getString("vpn_region_description") : null;
            country = jsonObject.has("country") ? jsonObject.getString("country") : null;
            city = jsonObject.has("city") ? jsonObject.getString("city") : null;
            serverIP = jsonObject.has("ip_address") ? jsonObject.getString("ip_address") : null;
            vpnUsername = jsonObject.has("vpn_username") ? jsonObject.getString("vpn_username") : null;
            // The whole status object is passed in, so the coordinate values are taken from this
            // same level of the JSON.
            coordinates = new KSLocationCoordinate2D(jsonObject);
            trialPeriod = jsonObject.has("trial_period") ? jsonObject.getBoolean("trial_period") : false;


        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks the first flag key present, in the order http 2x, https 2x, http 1x, https 1x, and
     * then rewrites a size segment of the URL to XXHDPI.
     */
    private void parseIconUrl(JSONObject jsonObject){
        String flagKey = null;
        if (jsonObject.has("flag_http_2x")) {
            flagKey = "flag_http_2x";
        }else  if (jsonObject.has("flag_https_2x")) {
            flagKey = "flag_https_2x";
        }else  if (jsonObject.has("flag_http_1x")) {
            flagKey = "flag_http_1x";
        }else  if (jsonObject.has("flag_https_1x")) {
            flagKey = "flag_https_1x";
        }
        try {
            // When no flag key is present, flagKey stays null, nothing matches and flagURI ends up
            // null.
            flagURI = jsonObject.has(flagKey) ? jsonObject.getString(flagKey) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (flagURI != null) {
            // "large" is checked first and replace changes every occurrence, e.g.
            // ".../large/fr.png" becomes ".../XXHDPI/fr.png"; "small" is replaced only when
            // "large" is absent.
            if (flagURI.contains("large")) {
                flagURI = flagURI.replace("large", "XXHDPI");
            } else if (flagURI.contains("small")) {
                flagURI = flagURI.replace("small", "XXHDPI");

            }
        }
    }

    private void parsePrefferedProtocols(JSONObject jsonObject) {
        // The list is created before parsing, so it is never null; on a malformed array it keeps
        // the entries added before the failing index.
        prefferedProtocol = new ArrayList<>();
        try {
            if (jsonObject.has("preferred_protocol")) {
                final JSONArray prefferedProtocolArray = jsonObject.getJSONArray("preferred_protocol");
                for (int index = 0; index < prefferedProtocolArray.length(); index++) {
                    prefferedProtocol.add(prefferedProtocolArray.getString(index));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<String> getPrefferedProtocol() {
        return prefferedProtocol;
    }

    public String getCurrentRegion() {
        return currentRegion;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public long getSecondsLeft() {
        return secondsLeft;
    }

    public String getTimeLeftString() {
        return timeLeftString;
    }

    public long getTrafficUsed() {
        return trafficUsed;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isVpnActive() {
        return vpnActive;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getRealIP() {
        return realIP;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getFlagURI() {
        return flagURI;
    }

    public String getVpnUsername() {
        return vpnUsername;
    }

    public KSLocationCoordinate2D getCoordinates() {
        return coordinates;
    }

    /**
     * Treats more than 50 years remaining as a lifetime plan, counting years with DateComponents
     * from secondsLeft. Zero or negative seconds, or an exception from DateComponents, give false.
     */
    public boolean isLifetimeSubscription() {
        if (getSecondsLeft() > 0) {
            int yearsLeft = 0;
            try {
                yearsLeft = new DateComponents(getSecondsLeft()).years();
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
            return yearsLeft > 50;
        }
        return false;
    }

    public String getVpnRegionDescription() {
        return vpnRegionDescription;
    }

    public void setTimeLeftString(String timeLeftString) {
        this.timeLeftString = timeLeftString;
    }

    public boolean isTrialPeriod() {
        return trialPeriod;
    }
}
