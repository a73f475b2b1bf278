/*
 * Lists all bean definitions Koin holds for the given class, without narrowing by name, for
 * resolveInstance to choose from.
 */
package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import kotlin.reflect.KClass

internal class ConfigSearchAllSecond(private val koin: KoinContext, private val clazz: KClass<*>) : () -> List<BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koin.beanRegistry.searchAll(clazz)
}
