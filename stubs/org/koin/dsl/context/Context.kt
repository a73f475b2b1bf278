// Part of the stand-in for the 0.9-era Koin API (see org/koin/Koin.kt): the receiver of a module's
// declarations.
package org.koin.dsl.context

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class ParameterProvider(val values: Map<String, Any>)

class Context(val koinContext: KoinContext) {
    inline fun <reified T : Any> bean(noinline definition: (ParameterProvider) -> T) =
            koinContext.beanRegistry.declare(BeanDefinition(T::class, true, definition))

    inline fun <reified T : Any> factory(noinline definition: (ParameterProvider) -> T) =
            koinContext.beanRegistry.declare(BeanDefinition(T::class, false, definition))

    inline fun <reified T : Any> get(): T = koinContext.get()
}
