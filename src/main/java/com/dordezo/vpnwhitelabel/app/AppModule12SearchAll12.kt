/*
 * Wraps a Koin registry lookup as a no-argument function; each invoke searches again for clazz's
 * definitions, caching nothing.
 */
package com.dordezo.vpnwhitelabel.app

class AppModule12SearchAll12(private val context: org.koin.KoinContext, private val clazz: kotlin.reflect.KClass<*>)
    : Function0<List<org.koin.core.bean.BeanDefinition<*>>> {
    override fun invoke(): List<org.koin.core.bean.BeanDefinition<*>> = context.beanRegistry.searchAll(clazz)
}
