package com.dordezo.vpnwhitelabel.app

/**
 * Empty parameter supplier used when resolving Storage for the settings presenter.
 */
object AppModule12EmptyParams3 : Function0<Map<String, Any>> {
    override fun invoke(): Map<String, Any> = emptyMap()
}
