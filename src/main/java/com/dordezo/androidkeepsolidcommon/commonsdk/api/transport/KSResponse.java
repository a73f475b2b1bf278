/*
 * Contract for a server or client result: an integer code and a message, both of which can be
 * changed after creation. The constants list the codes the SDK knows. They include 200 for
 * success, 5xx general server errors, 3xx account and registration errors, -1 for unknown, 1000
 * and above for client-side errors, and 4001 to 4008 for VPN service failures.
 * KSDefaultLocalizedResponseProvider reads the code and replaces the message for failures.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

public interface KSResponse
{

    //--- Authorization responses
    int KS_RESULT_CODE_SUCCESS                     = 200;
    /**
     * 500, 501, 502 and 505 are formatted with their own code into the localized text.
     */
    int KS_GENERAL_SERVER_ERROR                    = 500;
    int KS_INVALID_REQUEST                         = 501;
    int KS_INVALID_PARAMS                          = 502;
    int KS_INVALID_DB_CONNECTION_SERV              = 505;
    int KS_ENCRYPTYON_FAILURE_SERV                 = 305;
    int KS_INVALID_URL_SERV                        = 306;
    int KS_ERROR_SESSION_SOURED                    = 503;
    /**
     * This is a second success-style code; whether it counts as success is decided by each
     * implementation's isResultSuccessful.
     */
    int KS_SERVICE_OPERATION_SUCCESSFUL            = 4000;
    /**
     * This is the fallback code; the localization provider uses it for null responses, and its
     * string is also used for codes that have no entry.
     */
    int KS_ERROR_UNKNOWN                           = -1;
    int KS_INVALID_USERNAME_SERV                   = 504;
    int KS_ALREADY_CONFIRMED_SERV                  = 301;
    int KS_LOGIN_ATTEMPTS_EXCEEDED_SERV            = 303;
    int KS_TOO_MUCH_REGS                           = 308;
    int KS_TOO_MUCH_MAIL                           = 361;
    int KS_TOO_MANY_DEVICES                        = 309;
    int KS_USER_ALREADY_EXIST                      = 310;
    int KS_NEED_CONFIRM_EMAIL                      = 311;
    int KS_ACCOUNT_CANT_BE_USED                    = 323;
    int KS_USER_BANNED                             = 313;
    int KS_USER_DELETED                            = 314;
    int KS_PROFILE_IS_INCORRECT                    = 327;
    int KS_INVALID_PURCHASE_SERV                   = 343;

    //----------- vpnunlimited errors
    int KS_ERROR_UNEXPECTED_SERVER_RESPONSE        = 1000;
    int KS_ERROR_NOT_SUPPORTED                     = 1500;
    int KS_ERROR_INVALID_CREDENTIALS               = 302;
    int KS_ERROR_SERVER_ITEM_REGION_EMPTY          = 2003;
    /**
     * Codes 4001 to 4008 have no entry in the localized message map, so they show the
     * unknown-error text.
     */
    int VPNU_SERVICE_NOT_CONFIGURED                = 4001;
    int VPNU_SERVICE_CAN_NOT_OBTAIN_PERMISSION     = 4002;
    int VPNU_SERVICE_CAN_NOT_START_VPN             = 4003;
    int VPNU_SERVICE_TUN_ERROR                     = 4004;
    int VPNU_SERVICE_PROXY_AUTH_ERROR              = 4005;
    int VPNU_SERVICE_CONFIGURATION_ALREADY_STARTED = 4006;
    int VPNU_SERVICE_EXECUTABLE_LINK_ERROR         = 4007;
    int VPNU_SERVICE_WISE2_TUNNEL_NOT_STARTED      = 4008;
    int KS_ERROR_SESSION_DEATH_CANT_RECOVER        = 2500;
    int KS_ERROR_NOT_LOGGED_IN                     = 3001;
    /**
     * This matches the standard HTTP status 407, Proxy Authentication Required.
     */
    int KS_PROXY_AUTHENTICATION_REQUIRED_CODE      = 407;

    public void setResponseCode(int code);

    public int getResponseCode();

    /**
     * When this returns true, the localization provider leaves the message unchanged.
     */
    public boolean isResultSuccessful();

    public String getResponseMessage();

    /**
     * The localization provider calls this to replace the server text with a resource string.
     */
    public void setResponseMessage(String message);

}
