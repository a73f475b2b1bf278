/*
 * Returns the Koin bean definitions that match a given name, limited to the Storage type,
 * searching the registry only when invoked.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class AltStorageByName(private val koinContext: KoinContext,
                             private val name: String) : () -> List<org.koin.core.bean.BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koinContext.beanRegistry.searchByName(name,
            Storage::class)
}
