/*
 * Searches the Koin bean registry by name for definitions of the Android Context type, running the
 * search only when invoked.
 */
package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class StorageFactoryContextByName(private val koinContext: KoinContext,
                                  private val name: String) :
        () -> List<org.koin.core.bean.BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koinContext.beanRegistry.searchByName(name,
            android.content.Context::class)
}
