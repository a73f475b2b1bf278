/*
 * Searches the Koin bean registry for definitions with the given name, limited to the
 * UserInfoRepository type, each time it is invoked.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class ChangePassUserInfoByName(private val koinContext: KoinContext,
                             private val name: String) : () -> List<org.koin.core.bean.BeanDefinition<*>> {
    override fun invoke(): List<BeanDefinition<*>> = koinContext.beanRegistry.searchByName(name,
            UserInfoRepository::class)
}
