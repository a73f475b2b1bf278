/*
 * Parameter supplier that always returns an empty map, so resolution receives no parameters.
 */
package com.dordezo.vpnwhitelabel.app

object PurchaseEmptyParams : () -> Map<String, Any> {

    override operator fun invoke(): Map<String, Any> {
        return emptyMap()
    }

}
