// Part of the stand-in for the 0.9-era Koin API (see org/koin/Koin.kt).
package org.koin.core.bean

import org.koin.dsl.context.ParameterProvider
import kotlin.reflect.KClass

class BeanDefinition<out T>(val clazz: KClass<*>, val isSingleton: Boolean,
                            val definition: (ParameterProvider) -> T, val name: String = "")

class BeanRegistry {
    private val definitions = ArrayList<BeanDefinition<*>>()
    private val instances = HashMap<BeanDefinition<*>, Any?>()

    fun declare(definition: BeanDefinition<*>) = synchronized(this) { definitions.add(definition) }

    /**
     * Matches only the declared class, unlike Koin, which also matches types bound to a
     * definition.
     */
    fun searchAll(clazz: KClass<*>) = synchronized(this) { definitions.filter { it.clazz == clazz } }

    fun searchByName(name: String, clazz: KClass<*>) =
            synchronized(this) { definitions.filter { it.name == name && it.clazz == clazz } }

    fun instance(definition: BeanDefinition<*>, parameters: ParameterProvider): Any? =
            if (!definition.isSingleton) definition.definition(parameters)
            else synchronized(this) { instances.getOrPut(definition) { definition.definition(parameters) } }
}
