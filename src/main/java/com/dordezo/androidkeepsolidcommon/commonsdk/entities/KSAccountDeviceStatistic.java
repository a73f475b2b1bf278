/*
 * Parses one JSON record of per-device traffic for an account into a username, a device id and
 * byte counts. It also splits a date into month, day and year fields for display. Each key is read
 * only when present and non-null, and the vpn_date text goes to initDeviceHistoryInfo, which fills
 * the date fields or leaves them at their defaults if parsing fails.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAccountDeviceStatistic {
    private static final String LOG_TAG = KSAccountDeviceStatistic.class.getSimpleName();
    private final String username;
    private final String deviceID;
    private final long inputTraffic;
    private final long outputTraffic;
    private int monthCode = 0;
    private String month;
    private String day;
    private int year;
    private Date date;

    public KSAccountDeviceStatistic(JSONObject jsonObject) throws JSONException {

        username = !jsonObject.isNull("username") ? jsonObject.getString("username") : null;
        // The device id is stored upper-cased, so comparisons against it need upper-case values.
        deviceID = !jsonObject.isNull("deviceid") ? jsonObject.getString("deviceid").toUpperCase() : null;

        String dateString = !jsonObject.isNull("vpn_date") ? jsonObject.getString("vpn_date") : null;
        if (dateString != null) {
            initDeviceHistoryInfo(dateString);
        }

        inputTraffic = !jsonObject.isNull("acctinputoctets") ? jsonObject.getLong("acctinputoctets") : 0;
        outputTraffic = !jsonObject.isNull("acctoutputoctets") ? jsonObject.getLong("acctoutputoctets") : 0;
    }

    /**
     * Expects year-month-day text; a parse failure is printed and leaves date, monthCode, month,
     * day and year unset.
     */
    private void initDeviceHistoryInfo(String dateString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        try {
            this.date = df.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar months are zero-based, so monthCode is 0 for January and 11 for December;
            // it also stays 0 when no date was parsed.
            this.monthCode = cal.get(Calendar.MONTH);
            this.year = cal.get(Calendar.YEAR);
            // Standalone month name in the device locale, upper-cased for display.
            this.month = new SimpleDateFormat("LLLL", Locale.getDefault()).format(date).toUpperCase();
            this.day = new SimpleDateFormat("dd").format(date).toUpperCase();
            // Drops the leading zero of single-digit days, e.g. "07" becomes "7"; two-digit days
            // never start with '0', so they are kept as they are.
            if (day.charAt(0) == '0') {
                day = day.replace("0", "");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day ;
                               }

    public void setDay(String day) {
        this.day = day;
    }

    /**
     * Sums both directions and converts bytes to mebibytes, e.g. 1048576 in plus 524288 out gives
     * 1.5.
     */
    public float getTrafficMB() {
        return (inputTraffic + outputTraffic) / 1024.0f / 1024.0f;
    }

    public String getUsername() {
        return username;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public long getInputTraffic() {
        return inputTraffic;
    }

    public long getOutputTraffic() {
        return outputTraffic;
    }

    public int getMonthCode() {
        return monthCode;
    }

    public int getYear() {
        return year;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
