/*
 * Koin factory that builds a PurchaseManager in two steps. It first resolves the Android Context
 * from the same Koin context, then passes that Context to the constructor.
 */
package com.dordezo.vpnwhitelabel.app

import android.content.Context as AndroidContext
import com.dordezo.vpnwhitelabel.sdk.PurchaseManager
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class PurchaseManagerFactory(private val context: Context) :
    (ParameterProvider) -> PurchaseManager {

    /**
     * The incoming ParameterProvider is not read.
     */
    override fun invoke(it: ParameterProvider): PurchaseManager {
        // Resolution gets no parameters and a lookup over every Context definition, not a named
        // one; an exception from resolution propagates and no manager is built.
        val androidContext = context.koinContext.resolveInstance<AndroidContext>(
            AndroidContext::class,
            /* function = */ PurchaseEmptyParams2,
            /* lookup = */ PurchaseSearchAll(context.koinContext, AndroidContext::class)
        )
        return PurchaseManager(
            androidContext
        )
    }
}
