/*
 * Supplies the Storage resolution parameters, which form an empty map.
 */
package com.dordezo.vpnwhitelabel.app

object ChangePassStorageEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
