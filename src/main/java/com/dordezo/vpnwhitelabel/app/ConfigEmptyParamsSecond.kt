/*
 * Returns an empty map, the parameter argument that instance resolution takes.
 */
package com.dordezo.vpnwhitelabel.app

internal object ConfigEmptyParamsSecond : () -> Map<String, Any>{
    override fun invoke(): Map<String, Any> = emptyMap()
}
