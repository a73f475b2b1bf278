/*
 * Supplies default values as a map that is always empty.
 */
package com.dordezo.vpnwhitelabel.app

object AltStorageDefaults : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
