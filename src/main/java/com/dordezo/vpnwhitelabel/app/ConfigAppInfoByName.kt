/*
 * Looks up the Koin bean definitions registered under the given name whose type is
 * AppInfoProvider, and returns every match as a list.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.utils.AppInfoProvider
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

internal class ConfigAppInfoByName(private val koin: KoinContext, private val name: String) : () -> List<BeanDefinition<*>>{
    override fun invoke(): List<BeanDefinition<*>> = koin.beanRegistry.searchByName(name, AppInfoProvider::class)
}
