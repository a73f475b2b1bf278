/*
 * When invoked, lists all Koin bean definitions registered for the given class, which
 * StorageFactory uses to find the Android Context.
 */
package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import kotlin.reflect.KClass

class StorageFactoryContextByClass(private val koinContext: KoinContext,
                                   private val clazz: KClass<*>) :
        () -> List<org.koin.core.bean.BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koinContext.beanRegistry.searchAll(clazz)
}
