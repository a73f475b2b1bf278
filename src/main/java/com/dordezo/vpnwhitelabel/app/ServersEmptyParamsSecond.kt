/*
 * Provides an empty map as the parameter set for Koin instance resolution.
 */
package com.dordezo.vpnwhitelabel.app

internal object ServersEmptyParamsSecond : () -> Map<String, Any>{
    override fun invoke(): Map<String, Any> = emptyMap()
}
