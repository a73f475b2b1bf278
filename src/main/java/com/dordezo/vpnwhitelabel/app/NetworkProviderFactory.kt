/*
 * Koin factory that builds a NetworkProvider in two steps. It first resolves the Android Context
 * from the same Koin context, then passes that Context to the constructor.
 */
package com.dordezo.vpnwhitelabel.app

import android.content.Context as AndroidContext
import com.dordezo.vpnwhitelabel.utils.NetworkProvider
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class NetworkProviderFactory(private val context: Context) :
    (ParameterProvider) -> NetworkProvider {

    /**
     * The incoming ParameterProvider is not read.
     */
    override fun invoke(it: ParameterProvider): NetworkProvider {
        // Resolution gets no parameters and a lookup over every Context definition, not a named
        // one; an exception from resolution propagates and no provider is built.
        val androidContext = context.koinContext.resolveInstance<AndroidContext>(
            AndroidContext::class,
            /* function = */ NetworkFactoryEmptyParams2,
            /* lookup = */ NetworkFactorySearchAll(context.koinContext, AndroidContext::class)
        )
        return NetworkProvider(
            androidContext
        )
    }
}
