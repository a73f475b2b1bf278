/*
 * Supplies the VpnSdkRepository resolution parameters, which form an empty map.
 */
package com.dordezo.vpnwhitelabel.app

object ChangePassVpnSdkEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
