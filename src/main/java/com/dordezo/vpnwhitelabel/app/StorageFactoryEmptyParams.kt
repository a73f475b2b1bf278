/*
 * Supplies the parameters for resolving the Android Context, which form an empty map.
 */
package com.dordezo.vpnwhitelabel.app

object StorageFactoryEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
