/*
 * Lists Koin bean definitions registered under the given name. The type searched is always
 * VpnSdkRepository, whatever name is passed.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository

class AppModule12SearchByName6(private val context: org.koin.KoinContext, private val name: String) :
        Function0<List<org.koin.core.bean.BeanDefinition<*>>> {
    override fun invoke(): List<org.koin.core.bean.BeanDefinition<*>> = context.beanRegistry.searchByName(
            name, VpnSdkRepository::class)
}
