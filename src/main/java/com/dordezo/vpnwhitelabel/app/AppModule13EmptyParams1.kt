/*
 * Supplies an empty parameter map to Koin when it resolves a dependency, adding no parameters.
 */
package com.dordezo.vpnwhitelabel.app

object AppModule13EmptyParams1 : Function0<Map<String, Any>> {
    override fun invoke(): Map<String, Any> = emptyMap()
}
