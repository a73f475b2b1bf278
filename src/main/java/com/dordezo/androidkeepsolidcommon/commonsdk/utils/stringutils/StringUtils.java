package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * Loads string resources and replaces any KSStringKey placeholder tokens in them with the current
 * provider's text. A null Context or Resources yields an empty string.
 */
public class StringUtils {

    public static String getStringById(@NonNull Context context, @StringRes int id) {
        if ( context == null ) {
            return "";
        }

        String string = context.getString( id );
        return replaceKsKeys( string );
    }

    public static String getStringById(@NonNull Resources resources, @StringRes int id) {
        if ( resources == null ) {
            return "";
        }

        String string = resources.getString( id );
        return replaceKsKeys( string );
    }

    public static String convertString(@NonNull String string) {
        return replaceKsKeys( string );
    }

    /**
     * Presence is tested against srcString, so a token that only appears inside a replacement
     * value is left as it is. Example: "Write to KEY_SUPPORT_ADDRESS" becomes "Write to " followed
     * by getSupportAddress().
     */
    private static String replaceKsKeys(String srcString) {
        String dstString = srcString;

        // Keys are looked up in the original string, replacements are applied cumulatively
        for (KSStringKey stringKey : KSStringKey.values()) {
            if(srcString.contains(stringKey.getKeyString())) {
                dstString = dstString.replace(stringKey.getKeyString(), KSStringProviderManager.getInstance().getStringProvider().getProjectStringByKey(stringKey));
            }
        }
        return dstString;
    }
}
