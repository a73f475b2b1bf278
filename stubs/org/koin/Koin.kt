// A small working stand-in for the 0.9-era Koin API that the app calls (no registry serves it):
// definitions registered under their declared type, resolved by type, singletons for bean and new
// instances for factory.
package org.koin

import org.koin.core.bean.BeanDefinition
import org.koin.core.bean.BeanRegistry
import org.koin.dsl.context.ParameterProvider
import kotlin.reflect.KClass

class KoinContext {
    val beanRegistry = BeanRegistry()

    inline fun <reified T : Any> get(): T =
            resolveInstance(T::class, { emptyMap() }, { beanRegistry.searchAll(T::class) })

    /** Builds the single definition the lookup finds; a bean's instance is built once and kept. */
    @Suppress("UNCHECKED_CAST")
    fun <T> resolveInstance(clazz: KClass<*>, parameters: () -> Map<String, Any>,
                            definitionResolver: () -> List<BeanDefinition<*>>): T {
        val definition = definitionResolver().singleOrNull()
                ?: error("No single definition for ${clazz.java.name}")
        return beanRegistry.instance(definition, ParameterProvider(parameters())) as T
    }
}
