/*
 * Searches Koin for the VpnSdkRepository bean definitions registered under the given name and
 * returns them for named resolution.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

internal class VpnPresenterVpnSdkByName(private val koin: KoinContext, private val name: String) : () -> List<BeanDefinition<*>>{
    override fun invoke(): List<BeanDefinition<*>> = koin.beanRegistry.searchByName(name, VpnSdkRepository::class)
}
