/*
 * Supplies the UserInfoRepository resolution parameters, which form an empty map.
 */
package com.dordezo.vpnwhitelabel.app

object ChangePassUserInfoEmptyParams : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf()
}
