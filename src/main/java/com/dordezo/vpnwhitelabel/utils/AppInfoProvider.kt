/*
 * Reports the device model, the Android release, this app's version name and a fixed platform
 * label, reading the version from the package manager of the given context.
 */
package com.dordezo.vpnwhitelabel.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

class AppInfoProvider (private val context: Context){
    fun deviceName(): String = android.os.Build.MODEL

    // Android version
    fun OsVersion(): String = Build.VERSION.RELEASE

    // App version
    fun appVersion(): String {
        val pInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        // If the package cannot be found, the result is an empty string instead of an error.
        return if (pInfo != null) pInfo.versionName else ""
    }

    fun platform(): String = "Android"
}
