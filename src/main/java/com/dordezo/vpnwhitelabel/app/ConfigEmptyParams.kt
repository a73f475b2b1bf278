/*
 * Supplies an empty parameter map, so a resolution gets no injection parameters.
 */
package com.dordezo.vpnwhitelabel.app

internal object ConfigEmptyParams : () -> Map<String, Any>{
    override fun invoke(): Map<String, Any> = emptyMap()
}
