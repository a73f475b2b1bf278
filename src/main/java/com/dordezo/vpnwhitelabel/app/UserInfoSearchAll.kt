package com.dordezo.vpnwhitelabel.app

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import kotlin.reflect.KClass

/**
 * Lists every definition bound to clazz, with no filtering by name.
 */
class UserInfoSearchAll(private val koinContext: KoinContext,
                        private val clazz: KClass<*>) : () -> List<BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koinContext.beanRegistry.searchAll(clazz)
}
