/*
 * Creates a new VpnConnection on every call and ignores the ParameterProvider it is given.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.VpnConnection
import org.koin.dsl.context.ParameterProvider

internal object VpnConnectionFactory : (ParameterProvider) -> VpnConnection {
    override fun invoke(p1: ParameterProvider) = VpnConnection()
}
