/*
 * Searches Koin for the Storage bean definitions bound to the given name and returns them as
 * candidates for resolving a named dependency.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

internal class ServersStorageByName(private val koin: KoinContext, private val name: String) : () -> List<BeanDefinition<*>>{
    override fun invoke(): List<BeanDefinition<*>> = koin.beanRegistry.searchByName(name, Storage::class)
}
