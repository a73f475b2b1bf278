/*
 * Parses a user profile JSON object into final fields. The seven leading keys are required, and a
 * missing or mistyped one makes the constructor throw JSONException. The five trailing keys are
 * optional and become null when absent or empty.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAccountUserInfo {
    private final boolean needConfirmation;
    private final boolean confirmed;
    private final boolean firstLogin;
    private final boolean invitesAvailable;
    private final String name;
    private final String userName;
    private final String autologinUrl;
    /**
     * Integer rather than int so that a missing owner can be held as null.
     */
    private final Integer ownerId;
    private final String ownerUserName;
    private final String firstName;
    private final String lastName;
    private final String company;


    public KSAccountUserInfo(JSONObject jsonObject) throws JSONException{
        needConfirmation = jsonObject.getBoolean("need_confirmation");
        confirmed = jsonObject.getBoolean("confirmed");
        firstLogin = jsonObject.getBoolean("firstlogin");
        invitesAvailable = jsonObject.getBoolean("invites_available");
        name = jsonObject.getString("name");
        userName = jsonObject.getString("username");
        autologinUrl = jsonObject.getString("autologin_url");
        // An empty string counts as absent, so owner_id "" gives null while "42" or 42 gives 42,
        // since getInt converts numeric strings; a non-numeric value throws JSONException.
        ownerId = jsonObject.has("owner_id") && jsonObject.getString("owner_id").length() > 0 ? jsonObject.getInt("owner_id") : null;
        ownerUserName = jsonObject.has("owner_username") && jsonObject.getString("owner_username").length() > 0 ? jsonObject.getString("owner_username") : null;
        // Same empty-means-null rule as owner_id; getString turns numbers into text, so they pass
        // the length check.
        firstName = jsonObject.has("firstname") && jsonObject.getString("firstname").length() > 0 ? jsonObject.getString("firstname") : null;
        lastName = jsonObject.has("lastname") && jsonObject.getString("lastname").length() > 0 ? jsonObject.getString("lastname") : null;
        company = jsonObject.has("company") && jsonObject.getString("company").length() > 0 ? jsonObject.getString("company") : null;
    }

    public boolean isNeedConfirmation() {
        return needConfirmation;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public boolean isInvitesAvailable() {
        return invitesAvailable;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getAutologinUrl() {
        return autologinUrl;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }
}
