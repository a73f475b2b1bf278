/*
 * Constructs a new VpnSdkRepository with its no-argument constructor each time Koin invokes this
 * definition.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import org.koin.dsl.context.ParameterProvider

internal object VpnSdkRepositoryProvider : (ParameterProvider) -> VpnSdkRepository {
    override fun invoke(parameterProvider: ParameterProvider): VpnSdkRepository = VpnSdkRepository()
}
