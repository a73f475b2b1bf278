/*
 * Singleton that rewrites the message of a failed KSResponse with a user-facing string from the
 * app's resources. init stores the application context and builds a static code-to-string map
 * once. getLocalizedResponse looks up the response code in that map, falls back to the
 * unknown-error string, and changes the response in place. init must run before any failed
 * response is localized, because the map is null until then.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.content.Context;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class KSDefaultLocalizedResponseProvider implements LocalizedResponseProvider
{
    private static final String LOG_TAG = KSDefaultLocalizedResponseProvider.class.getSimpleName();
    /**
     * Holds the application context rather than the caller's, so the singleton keeps no reference
     * to an activity.
     */
    private Context mContext;

    /**
     * Calling init again replaces the context, but the map is not rebuilt because responses is
     * already non-null, so its strings stay in the language current at the first call.
     */
    public void init(Context context){
        mContext = context.getApplicationContext();
        this.initMap();
    }
    private static KSDefaultLocalizedResponseProvider mInstance = null;

    private KSDefaultLocalizedResponseProvider() {

    }

    /**
     * Synchronized lazy creation, so callers on different threads get the same instance.
     */
    public static synchronized KSDefaultLocalizedResponseProvider getInstance() {
        if(null == mInstance){
            mInstance = new KSDefaultLocalizedResponseProvider();
        }
        return mInstance;
    }

    /**
     * Static, so it outlives and is shared by every instance; it stays null until initMap runs.
     */
    static Map<Integer, String> responses=null;

    /**
     * Builds the map only when it is still null and otherwise returns the existing one. The
     * server-error entries pass the code to String.format; for example, 500 is formatted into the
     * S_GENERAL_ERROR string, which can print it through a format specifier. Later entries store
     * the resource string unchanged.
     */
    public Map<Integer, String>  initMap(){
        if(responses ==null){
            responses = new HashMap<Integer, String>();

            responses.put(KSResponse.KS_RESULT_CODE_SUCCESS, "S_SUCCESS_SERV");

            responses.put(KSResponse.KS_GENERAL_SERVER_ERROR,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_GENERAL_ERROR), KSResponse.KS_GENERAL_SERVER_ERROR));

            responses.put(KSResponse.KS_INVALID_REQUEST,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_INVALID_REQUEST_SERV), KSResponse.KS_INVALID_REQUEST));

            responses.put(KSResponse.KS_INVALID_PARAMS,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_INVALID_PARAMS), KSResponse.KS_INVALID_PARAMS));

            responses.put(KSResponse.KS_INVALID_DB_CONNECTION_SERV,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_INVALID_DB_CONNECTION_SERV), KSResponse.KS_INVALID_DB_CONNECTION_SERV));

            responses.put(KSResponse.KS_ENCRYPTYON_FAILURE_SERV,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_ENCRYPTYON_FAILURE_SERV), KSResponse.KS_ENCRYPTYON_FAILURE_SERV));

            responses.put(KSResponse.KS_INVALID_URL_SERV,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_INVALID_URL_SERV), KSResponse.KS_INVALID_URL_SERV));

            responses.put(KSResponse.KS_INVALID_PURCHASE_SERV,
                    String.format(StringUtils.getStringById(this.mContext, R.string.S_INVALID_PURCHASE_SERV), KSResponse.KS_INVALID_PURCHASE_SERV));

            // From here on, entries store plain resource strings with no code formatted in.
            responses.put(KSResponse.KS_INVALID_USERNAME_SERV, StringUtils.getStringById(this.mContext, R.string.S_INVALID_USERNAME_SERV));

            responses.put(KSResponse.KS_ALREADY_CONFIRMED_SERV, StringUtils.getStringById(this.mContext, R.string.S_ALREADY_CONFIRMED_SERV));

            responses.put(KSResponse.KS_LOGIN_ATTEMPTS_EXCEEDED_SERV, StringUtils.getStringById(this.mContext, R.string.S_LOGIN_ATTEMPTS_EXCEEDED_SERV));

            responses.put(KSResponse.KS_TOO_MUCH_REGS, StringUtils.getStringById(this.mContext, R.string.S_TOO_MUCH_REGS));

            responses.put(KSResponse.KS_TOO_MUCH_MAIL, StringUtils.getStringById(this.mContext, R.string.S_TOO_MUCH_MAIL));

            responses.put(KSResponse.KS_TOO_MANY_DEVICES, StringUtils.getStringById(this.mContext, R.string.S_TOO_MANY_DEVICES));

            responses.put(KSResponse.KS_USER_ALREADY_EXIST, StringUtils.getStringById(this.mContext, R.string.S_USER_ALREADY_EXIST));

            responses.put(KSResponse.KS_NEED_CONFIRM_EMAIL, StringUtils.getStringById(this.mContext, R.string.S_NEED_CONFIRM_EMAIL));

            responses.put(KSResponse.KS_ACCOUNT_CANT_BE_USED, StringUtils.getStringById(this.mContext, R.string.S_ACCOUNT_CANT_BE_USED));

            responses.put(KSResponse.KS_USER_BANNED, StringUtils.getStringById(this.mContext, R.string.S_USER_BANNED));

            responses.put(KSResponse.KS_USER_DELETED, StringUtils.getStringById(this.mContext, R.string.S_USER_DELETED));

            responses.put(KSResponse.KS_PROFILE_IS_INCORRECT, StringUtils.getStringById(this.mContext, R.string.S_PROFILE_IS_INCORRECT));

            // VPNUnlimited error
            responses.put(KSResponse.KS_ERROR_UNKNOWN, StringUtils.getStringById(this.mContext, R.string.VPNU_ERROR_UNKNOWN));

            responses.put(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE, StringUtils.getStringById(this.mContext, R.string.VPNU_UNEXPECTED_SERVER_RESPONSE));

            // VPNUnlimited error
            responses.put(KSResponse.KS_ERROR_NOT_SUPPORTED, StringUtils.getStringById(this.mContext, R.string.VPNU_NOT_SUPPORTED));

            // VPNUnlimited error
            responses.put(KSResponse.KS_ERROR_INVALID_CREDENTIALS, StringUtils.getStringById(this.mContext, R.string.VPNU_ERROR_INVALID_CREDENTIALS));

            // VPNUnlimited error
            responses.put(KSResponse.KS_ERROR_SERVER_ITEM_REGION_EMPTY, StringUtils.getStringById(this.mContext, R.string.VPNU_SERVER_ITEM_REGION_EMPTY));

            responses.put(KSResponse.KS_ERROR_SESSION_DEATH_CANT_RECOVER, StringUtils.getStringById(this.mContext, R.string.VPNU_SESSION_DEATH_CANT_RECOVER));

            // VPNUnlimited error
            responses.put(KSResponse.KS_ERROR_NOT_LOGGED_IN, StringUtils.getStringById(this.mContext, R.string.VPNU_LOGINPASS_EMPTY));

            // VPNUmlimited INTERNAL errors
            responses.put(KSResponse.KS_PROXY_AUTHENTICATION_REQUIRED_CODE,
                    StringUtils.getStringById(this.mContext, R.string.S_VPNU_PROXY_AUTHENTICATION_REQUIRED_CODE));
        }
        return responses;
    }


    /**
     * Successful responses pass through unchanged. For failures, the same object is changed and
     * returned, not a copy.
     */
    @Override
    public KSResponse getLocalizedResponse(KSResponse response) {

        // A null response is replaced by a new KS_ERROR_UNKNOWN (-1) response and localized again;
        // the recursion goes only one level deep because the new object is non-null.
        if (response == null) {
            return getLocalizedResponse(new KSDefaultResponse(KSResponse.KS_ERROR_UNKNOWN));
        }

        if (response.isResultSuccessful())
            return response;

        // Codes with no entry get null here; for example, 503 (KS_ERROR_SESSION_SOURED) and 4001
        // to 4008 are not in the map, so they fall back to the VPNU_ERROR_UNKNOWN string on the
        // next line.
        String localizedMessage = responses.get(response.getResponseCode());
        if(TextUtils.isEmpty(localizedMessage)) localizedMessage = StringUtils.getStringById(mContext, R.string.VPNU_ERROR_UNKNOWN);
        response.setResponseMessage(localizedMessage);

        return response;
    }
}
