/*
 * Holds shared string keys for the stored login, password, salt and favorite servers set.
 */
package com.dordezo.vpnwhitelabel.utils

class Constants {
    companion object {
        val USER_LOGIN = "user_login"
        val USER_PASS = "user_pass"
        val SALT = "salt_placeholder"
        val FAVORITE_SERVERS_SET = "fav_servers_set"
    }
}
