/*
 * Koin factory that builds an AppInfoProvider in two steps. It first resolves the Android Context
 * from the same Koin context, then passes that Context to the constructor.
 */
package com.dordezo.vpnwhitelabel.app

import android.content.Context as AndroidContext
import com.dordezo.vpnwhitelabel.utils.AppInfoProvider
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class AppInfoProviderFactory(private val context: Context) :
    (ParameterProvider) -> AppInfoProvider {

    /**
     * The incoming ParameterProvider is not read.
     */
    override fun invoke(it: ParameterProvider): AppInfoProvider {
        // Resolution gets no parameters and a lookup over every Context definition, not a named
        // one; an exception from resolution propagates and no provider is built.
        val androidContext = context.koinContext.resolveInstance<AndroidContext>(
            AndroidContext::class,
            /* function = */ AppInfoEmptyParams2,
            /* lookup = */ AppInfoSearchAll(context.koinContext, AndroidContext::class)
        )
        return AppInfoProvider(
            androidContext
        )
    }
}
