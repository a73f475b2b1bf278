/*
 * Creates a Storage around the Android Context, which it resolves from Koin with empty parameters
 * and a by-class definition lookup. The ParameterProvider argument is not used.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class StorageFactory(private val context: Context) : (ParameterProvider) -> Storage {

    override fun invoke(p1: ParameterProvider): Storage =
            Storage(context.koinContext.resolveInstance<android.content.Context>(android.content.Context::class,
                    StorageFactoryEmptyParams,
                    StorageFactoryContextByClass(context.koinContext, android.content.Context::class)))
}
