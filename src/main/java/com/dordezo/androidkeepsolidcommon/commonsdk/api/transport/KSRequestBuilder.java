package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import java.util.HashMap;

/**
 * Builds requests of several kinds: API, DordeZo API, auth, image and custom URL. The ACTION
 * constants are implicitly public static final string literals.
 */
public interface KSRequestBuilder
{
    String ACTION_SIGN_OUT                     = "logout";
    String ACTION_AUTHORIZE                    = "login";
    String ACTION_REGISTER                     = "register";
    String ACTION_USER_DEVICES_LIST            = "userdevicelist";
    String ACTION_ACCOUNT_INFO                 = "userinfo";
    String ACTION_ACCOUNT_STATUS               = "accountstatus";
    String ACTION_VPN_DEVICES_LIST             = "vpn_devices_list";
    String ACTION_VALIDATE_PURCHASE            = "apppurchase";
    String ACTION_RECOVER_PASSWORD             = "recoveryaccountpasswordmailsend";
    String ACTION_CHANGE_USER                  = "changeuserflname";
    String ACTION_RESEND_CONFIRMATION_EMAIL    = "confirmaccountmailsend";
    String ACTION_SESSION_HISTORY_BY_DEVICE    = "vpn_session_history_by_device";
    String ACTION_TEAMS = "bvpn_get_teams_with_servers";

    /**
     * Lets the application id and secret be replaced after construction; KSFacade supplies them to
     * the constructor.
     */
    void setApplicationID(String applicationId);

    void setApplicationSecret(String applicationSecret);

    KSImageRequest buildImageRequest(String url);

    KSImageRequest buildImageRequest(String url, int width, int height);

    KSRequest buildAPIRequest(String method);

    KSRequest buildAPIRequest(String method, HashMap<String, String> params);

    KSRequest buildDordeZoAPIRequest(String method);

    KSRequest buildDordeZoAPIRequest(String method, HashMap<String, String> params);

    KSRequest buildAuthRequest(String method);

    KSRequest buildAuthRequest(String method, HashMap<String, String> params);

    KSRequest buildCustomRequest(String url);

    /**
     * The url is the whole request URL, as in the single-argument overload.
     */
    KSRequest buildCustomRequest(String url, HashMap<String, String> params);

    /**
     * @param method part of DordeZo method
     */
    KSRequest buildBvpnCustomRequest(String method);

    /**
     * @param requestMethod one of KSRequest.METHOD enum
     */
    KSRequest buildCustomRequest(String url, HashMap<String, String> params, KSRequest.METHOD requestMethod);

    /**
     * Headers are passed separately from params.
     */
    KSRequest buildCustomRequest(String url, HashMap<String, String> params, HashMap<String, String> headers, KSRequest.METHOD requestMethod);
}
