/*
 * Wraps account calls to the server: account status, user info, name change, device list and
 * per-device session history. They all go through a shared KSTransport and the KSRequestBuilder it
 * supplies. Each blocking method builds a request, sends it, logs the reply and parses the JSON
 * body into entity objects. Any JSONException becomes a KSException with
 * KS_ERROR_UNEXPECTED_SERVER_RESPONSE. Each Async variant wraps the matching blocking call in a
 * Callable for a VPNUAsyncClient, which returns a Future and may notify a callback. Account status
 * also gets a localized remaining-time label built from the transport context's resources, and the
 * device list joins two separate server lists.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.DateComponents;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSDefaultAccountManager implements KSAccountManager {

    private static final String LOG_TAG = "KSDefaultAccountManager";

    private KSTransport transport;
    private final KSRequestBuilder requestBuilder;
    private VPNUAsyncClient client;

    public KSDefaultAccountManager(KSTransport transport) {
        this.transport = transport;
        // The request builder is fetched once here and reused for every request this manager
        // builds.
        requestBuilder = transport.getRequestBuilder();

        // Each manager instance creates its own single-thread executor for its VPNUAsyncClient, so
        // work handed to that executor runs one task at a time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        client = new VPNUAsyncClient(executor);
    }

    @Override
    public KSAccountStatus getStatus() throws KSException {
        Log.v(LOG_TAG, "checkServiceStatus");

        KSRequest request = requestBuilder.buildAPIRequest("accountstatus");

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            // Expects a top-level "account" object; a missing key or a malformed body throws
            // JSONException, which the catch below turns into a KSException.
            JSONObject jsonObject = new JSONObject(response.getResponseMessage());
            JSONObject accountStatus = jsonObject.getJSONObject("account");
            KSAccountStatus status = new KSAccountStatus(accountStatus);
            // The label is computed right after parsing and stored on the status, so callers get
            // display text without reading resources themselves.
            String timeLeftString = getTimeLeftString(status);
            status.setTimeLeftString(timeLeftString);
            return status;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    @Override
    public Future<KSAccountStatus> getStatusAsync(@Nullable VPNUCallback<KSAccountStatus> callback) {
        // Runs getStatus on the client's executor instead of the calling thread; the returned
        // Future and the optional callback are the only route to its result.
        return client.submitTask(new Callable<KSAccountStatus>() {
            @Override
            public KSAccountStatus call() throws Exception {
                return getStatus();
            }
        }, callback);
    }

    @Override
    public KSAccountUserInfo getUserInfo() throws KSException {
        Log.v(LOG_TAG, "getUserInfo");

        KSRequest request = requestBuilder.buildAuthRequest("userinfo");

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            JSONObject jsonObject = new JSONObject(response.getResponseMessage());
            JSONObject userInfo = jsonObject.getJSONObject("userinfo");
            return new KSAccountUserInfo(userInfo);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    @Override
    public boolean changeUserName(String firstName, String lastName) throws KSException {
        Log.v(LOG_TAG, "changeUserFirstLastName");

        KSRequest request = requestBuilder.buildAuthRequest("changeuserflname");
        // Only the name change sets the session flag; the other requests in this class leave it
        // unset.
        request.setUseSession(true);
        request.putParameterObject("firstname", firstName);
        request.putParameterObject("lastname", lastName);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        // The body is logged but not parsed, and only the response's success flag is returned.
        return response.isResultSuccessful();
    }

    @Override
    public Future<KSAccountUserInfo> getUserInfoAsync(@Nullable VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return getUserInfo();
            }
        }, callback);
    }

    @Override
    public List<KSAccountDevice> getDevices() throws KSException {
        Log.v(LOG_TAG, "getDevices");

        // Device data comes from two endpoints: the auth user device list, keyed by "uuid", and
        // the API VPN device list, keyed by "deviceid". Both are sent one after the other before
        // either reply is parsed.
        KSRequest requestUserDevices = requestBuilder.buildAuthRequest("userdevicelist");
        KSRequest requestVpnDevices = requestBuilder.buildAPIRequest("vpn_devices_list");

        KSResponse responseUserDevices = transport.sendRequest(requestUserDevices);
        KSResponse responseVpnDevices = transport.sendRequest(requestVpnDevices);

        Log.v(LOG_TAG, "responseUserDevices = " + LogUtils.prepareJson(responseUserDevices.getResponseMessage()));
        Log.v(LOG_TAG, "responseVpnDevices = " + LogUtils.prepareJson(responseVpnDevices.getResponseMessage()));

        try {
            JSONObject jsonUserDevices = new JSONObject(responseUserDevices.getResponseMessage());
            JSONObject jsonVpnDevices = new JSONObject(responseVpnDevices.getResponseMessage());

            JSONArray jsonArrayUserDevices = jsonUserDevices.getJSONArray("devices");
            JSONArray jsonArrayVpnDevices = jsonVpnDevices.getJSONArray("devices");

            List<KSAccountDevice> devices = new ArrayList<>();

            // The nested loop joins the two lists. Each pair whose identifiers are equal after
            // upper-casing yields one KSAccountDevice, so uuid "ab12" matches deviceid "AB12". A
            // user device with no VPN match is left out, and one matching two VPN entries yields
            // two devices.
            for (int i = 0; i < jsonArrayUserDevices.length(); i++) {
                for (int k = 0; k < jsonArrayVpnDevices.length(); k++) {
                    JSONObject jsonObjectUserDevices = jsonArrayUserDevices.getJSONObject(i);
                    JSONObject jsonObjectVpnDevices = jsonArrayVpnDevices.getJSONObject(k);
                    if (jsonObjectUserDevices.getString("uuid").toUpperCase().equals(jsonObjectVpnDevices.getString("deviceid").toUpperCase())) {
                        // VPN device fields overwrite same-named fields in the user device object;
                        // mergeJson changes that object in place and hands it to the entity.
                        JSONObject newJSONObject = mergeJson(jsonObjectVpnDevices, jsonObjectUserDevices);
                        devices.add(new KSAccountDevice(newJSONObject));
                    }
                }
            }

            // Order follows the user device list; if nothing matches, the list is empty.
            return devices;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    @Override
    public Future<List<KSAccountDevice>> getDevicesAsync(@Nullable VPNUCallback<List<KSAccountDevice>> callback) {
        return client.submitTask(new Callable<List<KSAccountDevice>>() {
            @Override
            public List<KSAccountDevice> call() throws Exception {
                return getDevices();
            }
        }, callback);
    }

    @Override
    public List<KSAccountDeviceStatistic> getStatisticsForDevice(@NonNull final KSAccountDevice device) throws KSException {
        // A null device, or one with an empty identifier, is rejected before any request with the
        // transport's localized KS_INVALID_PARAMS exception.
        if (device != null && !TextUtils.isEmpty(device.getIdentifier())) {
            KSRequest request = requestBuilder.buildAPIRequest("vpn_session_history_by_device");
            request.putParameterObject("deviceid", device.getIdentifier());

            KSResponse response = transport.sendRequest(request);

            try {
                JSONObject jsonObject = new JSONObject(response.getResponseMessage());
                // Each entry of the "sessions" array becomes one statistic in server order; an
                // empty array gives an empty list.
                JSONArray jsonArraySessions = jsonObject.getJSONArray("sessions");

                List<KSAccountDeviceStatistic> statistics = new ArrayList<>();

                for (int i = 0; i < jsonArraySessions.length(); i++) {
                    JSONObject jsonObjectStatistic = jsonArraySessions.getJSONObject(i);
                    KSAccountDeviceStatistic statistic = new KSAccountDeviceStatistic(jsonObjectStatistic);
                    statistics.add(statistic);
                }

                return statistics;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
                e.printStackTrace();
                throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
            }
        } else {
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        }
    }

    @Override
    public Future<List<KSAccountDeviceStatistic>> getStatisticsForDeviceAsync(@NonNull final KSAccountDevice device, @Nullable VPNUCallback<List<KSAccountDeviceStatistic>> callback) {
        return client.submitTask(new Callable<List<KSAccountDeviceStatistic>>() {
            @Override
            public List<KSAccountDeviceStatistic> call() throws Exception {
                return getStatisticsForDevice(device);
            }
        }, callback);
    }

    /**
     * Builds a localized remaining-time label from the account's seconds left. A value of -1 gives
     * S_ANY_UNKNOWN, and any other value of zero or below gives S_SUSPENDED. Positive values are
     * split by DateComponents and shown by their largest nonzero unit, mostly paired with a
     * smaller one.
     */
    private String getTimeLeftString(KSAccountStatus status) {

        String timeLeftString;
        String timeLeftStringValue = "";
        String timeLeftStringPrepostfix = "";

        boolean addSuffix = false;
        long timeLeft = status.getSecondsLeft();
        Resources resources = transport.getContext().getResources();

        if (timeLeft != -1) {
            if (timeLeft > 0) {
                DateComponents components = new DateComponents(timeLeft);

                if (components.years() > 0) {
                    // Anything over 50 years is shown as S_INIFINITE_PLAN, and addSuffix stays
                    // false, so no S_VPN_LEFT is attached.
                    if (components.years() > 50)
                        timeLeftStringValue = resources.getString(R.string.S_INIFINITE_PLAN);
                    else {
                        timeLeftStringPrepostfix = resources.getString(R.string.S_YEAR);
                        // With a nonzero yearMonthPart the text shows years plus months; otherwise
                        // it shows years plus monthsDayPart labelled with S_DAYS.
                        if (components.yearMonthPart() > 0)
                            timeLeftStringValue = String.format("%d %s %d %s", components.years(), timeLeftStringPrepostfix, components.yearMonthPart(), resources.getString(R.string.S_MONTHS));
                        else
                            timeLeftStringValue = String.format("%d %s %d %s", components.years(), timeLeftStringPrepostfix, components.monthsDayPart(), resources.getString(R.string.S_DAYS));
                        addSuffix = true;
                    }

                } else if (components.months() > 0) {
                    // Example: if months() is 2 and monthsDayPart() is 5, the value is "2 ",
                    // S_MONTHS, " 5 ", S_DAYS, before the S_VPN_LEFT suffix is added.
                    timeLeftStringValue = String.format("%d %s %d %s", components.months(), resources.getString(R.string.S_MONTHS), components.monthsDayPart(), resources.getString(R.string.S_DAYS));
                    addSuffix = true;
                } else if (components.days() > 0) {
                    timeLeftStringValue = String.format("%d %s %d %s", components.days(), resources.getString(R.string.S_DAYS), components.daysHourPart(), resources.getString(R.string.S_HOURS));
                    addSuffix = true;
                } else if (components.hours() > 0) {
                    timeLeftStringValue = String.format("%d %s %d %s", components.hours(), resources.getString(R.string.S_HOURS), components.hourMinutePart(), resources.getString(R.string.S_MINUTES));
                    addSuffix = true;
                } else if (components.minutes() > 0) {
                    // Below one hour a single number is shown, taken from hourMinutePart() and
                    // labelled with S_MINUTES.
                    timeLeftStringValue = String.format("%d %s", components.hourMinutePart(), resources.getString(R.string.S_MINUTES));
                    addSuffix = true;
                } else {
                    // A positive value with no whole minute falls past every unit and is shown as
                    // S_SUSPENDED, the same as a zero value.
                    timeLeftStringValue = resources.getString(R.string.S_SUSPENDED);
                }

                Log.d(LOG_TAG, "remainingDetails = " + timeLeftStringValue);
            } else {
                timeLeftStringValue = resources.getString(R.string.S_SUSPENDED);
            }

            timeLeftString = timeLeftStringValue;
            // Only the numeric branches set addSuffix, so S_SUSPENDED also appears without
            // S_VPN_LEFT.
            if (addSuffix) {
                // Word order depends on the locale: for simplified Chinese S_VPN_LEFT goes before
                // the value, for all other locales after it, with one space between them.
                if (resources.getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE))
                    timeLeftString = resources.getString(R.string.S_VPN_LEFT) + " " + timeLeftStringValue;
                else
                    timeLeftString = timeLeftStringValue + " " + resources.getString(R.string.S_VPN_LEFT);
            }
        } else {
            timeLeftString = resources.getString(R.string.S_ANY_UNKNOWN);
        }

        return timeLeftString;
    }

    /**
     * Merges JSON objects.
     * Values from the objectFrom object should override values in the objectTo
     * @param objectFrom source of the values
     * @param objectTo target object that receives the values
     * @return Merged JSON object
     * @throws JSONException
     */
    private static JSONObject mergeJson(final JSONObject objectFrom, final JSONObject objectTo) throws JSONException {
        // Walks every key of objectFrom and writes it into objectTo, which is changed in place and
        // returned.
        final JSONArray names = objectFrom.names();

        for(int i = 0; i < names.length(); i++) {
            final String key = (String)names.get(i);
            final Object object = objectFrom.get(key);

            if(!objectTo.has(key)) {
                objectTo.put(key, object);
            } else if(object instanceof JSONObject) {
                mergeJson((JSONObject)object, objectTo.getJSONObject(key));
            } else {
                // Any other value, arrays included, replaces objectTo's value outright.
                objectTo.put(key, object);
            }
        }

        return objectTo;
    }

}
