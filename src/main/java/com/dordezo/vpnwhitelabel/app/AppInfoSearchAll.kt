/*
 * Lookup that returns every bean definition the Koin registry holds for the class given at
 * construction, regardless of name.
 */
package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import kotlin.reflect.KClass

class AppInfoSearchAll(
    private val koinContext: KoinContext,
    private val clazz: KClass<*>
) : () -> List<BeanDefinition<*>> {

    override operator fun invoke(): List<BeanDefinition<*>> {
        return koinContext.beanRegistry.searchAll(clazz)
    }
}
