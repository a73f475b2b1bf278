package com.dordezo.vpnwhitelabel.app

/**
 * Supplies no parameters when resolving Storage for the user info repository; the map is always
 * empty.
 */
object UserInfoEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = emptyMap()
}
