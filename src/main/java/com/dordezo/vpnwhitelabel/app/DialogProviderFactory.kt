/*
 * Koin factory that builds a new DialogProvider on every call, ignoring its parameters and
 * resolving no dependencies.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.DialogProvider
import org.koin.dsl.context.ParameterProvider

internal object DialogProviderFactory : (ParameterProvider) -> DialogProvider {
    override fun invoke(it: ParameterProvider): DialogProvider {
        return DialogProvider()
    }
}
