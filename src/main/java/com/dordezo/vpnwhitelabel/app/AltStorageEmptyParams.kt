/*
 * Supplies resolution parameters as a map that is always empty.
 */
package com.dordezo.vpnwhitelabel.app

object AltStorageEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
