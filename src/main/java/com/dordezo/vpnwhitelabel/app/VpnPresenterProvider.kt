/*
 * Creates a VpnPresenter for Koin. On each call it resolves a VpnSdkRepository from the Koin
 * context and passes it to the presenter.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.vpn.VpnContract
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnPresenter
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class VpnPresenterProvider(private val koin: Context) : (ParameterProvider) -> VpnContract.Presenter {
    /**
     * Resolution uses empty parameters and considers every VpnSdkRepository definition, because
     * searchAll applies no name filter.
     */
    override fun invoke(parameterProvider: ParameterProvider): VpnContract.Presenter = VpnPresenter(
        koin.koinContext.resolveInstance<VpnSdkRepository>(VpnSdkRepository::class, { emptyMap() }, { koin.koinContext.beanRegistry.searchAll(VpnSdkRepository::class) })
        )
}
