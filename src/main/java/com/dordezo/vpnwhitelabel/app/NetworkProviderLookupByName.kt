/*
 * Lookup that asks the Koin bean registry for definitions registered under one name.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.NetworkProvider
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class NetworkProviderLookupByName(
    private val koinContext: KoinContext,
    private val name: String
) : () -> List<BeanDefinition<*>> {

    override operator fun invoke(): List<BeanDefinition<*>> {
        // Unlike the other by-name lookups, this one searches NetworkProvider beans rather than
        // the Android Context.
        return koinContext.beanRegistry.searchByName(name, NetworkProvider::class)
    }
}
