/*
 * Wraps one private SharedPreferences file for string and string-set values. Writes use apply, so
 * they are saved asynchronously. Reads of missing keys give an empty string or an empty set.
 */
package com.dordezo.vpnwhitelabel.utils

import android.content.Context
import android.content.SharedPreferences

class Storage(private val context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("com.provpn.provpn_prefs", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String {
        return sp.getString(key, "") ?: ""
    }

    fun putSet(key: String, value: Set<String>) {
        sp.edit().putStringSet(key, value).apply()
    }

    fun getSet(key: String): HashSet<String> {
        // The set is copied because callers must not modify the set that SharedPreferences
        // returns.
        return HashSet(sp.getStringSet(key, HashSet<String>()))
    }

    fun clearAll() {
        sp.edit().clear().apply()
    }
}
