/*
 * Holds the application context in a lazily created singleton and exposes static lookups of device
 * and app details. deviceID and packageName read that context, so init must run first; the other
 * lookups read Build constants or the clock.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SXDevAppInfoManager {
    private Context context = null;

    private static SXDevAppInfoManager mInstance;

    private SXDevAppInfoManager() { }

    public void init(Context context){
        // Keeps the application context rather than the one passed in, so the stored context lives
        // as long as the app.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public static synchronized SXDevAppInfoManager getInstance() {
        if (mInstance == null) {
            mInstance = new SXDevAppInfoManager();
        }
        return mInstance;
    }

    /**
     * Reads the platform's ANDROID_ID setting; this throws a NullPointerException if init has not
     * run, because the stored context is still null.
     */
    public static String deviceID(){
        Context context = SXDevAppInfoManager.getInstance().getContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String deviceName(){
        return Build.MODEL;
    }

    public static String osVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String platform (){
        return "Android";
    }

    public static String packageName(){
        return SXDevAppInfoManager.getInstance().getContext().getPackageName();

    }

    /**
     * Avoids repeating the maker when the model name already begins with it. Example: maker
     * "maker" and model "X1" give "Maker X1", while model "makerX1" gives "MakerX1".
     */
    public static String deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String androidGMT(){
        Date dNow = Calendar.getInstance().getTime();
        // Pattern "Z" yields the default time zone's current offset as a sign and four digits,
        // such as +0200, with daylight saving included.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", new Locale("en"));
        return sdf.format(dNow);
    }


    /**
     * Null or empty input gives an empty string; otherwise only the first character may change.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
