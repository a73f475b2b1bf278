/*
 * Builds a ServersPresenter whenever Koin asks for one. Each call resolves a VpnSdkRepository and
 * then a Storage from the shared Koin context, giving each type an empty parameter map and every
 * definition registered for it.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.servers.ServersContract
import com.dordezo.vpnwhitelabel.scopes.servers.ServersPresenter
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class ServersPresenterProvider(private val koin: Context) : (ParameterProvider) -> ServersContract.Presenter {
    override fun invoke(parameterProvider: ParameterProvider): ServersContract.Presenter {
        // For each resolveInstance call, the second lambda supplies the parameters and the third
        // lists the candidate definitions; searchAll means no name narrows the match.
        return ServersPresenter(
                koin.koinContext.resolveInstance<VpnSdkRepository>(VpnSdkRepository::class, { emptyMap() }, { koin.koinContext.beanRegistry.searchAll(VpnSdkRepository::class) }),
          koin.koinContext.resolveInstance<Storage>(Storage::class, { emptyMap() }, { koin.koinContext.beanRegistry.searchAll(Storage::class) })
            )
    }
}
