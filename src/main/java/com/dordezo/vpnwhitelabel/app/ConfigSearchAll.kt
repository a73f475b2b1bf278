/*
 * Returns every Koin bean definition registered for the stored class, with no name filter, as
 * candidates for instance resolution.
 */
package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import kotlin.reflect.KClass

internal class ConfigSearchAll(private val koin: KoinContext, private val clazz: KClass<*>) : () -> List<BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koin.beanRegistry.searchAll(clazz)
}
