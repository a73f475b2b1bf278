/*
 * Lookup that asks the Koin bean registry for the definitions registered under one name, for use
 * as a resolution lookup.
 */
package com.dordezo.vpnwhitelabel.app

import android.content.Context as AndroidContext
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition

class AppInfoByName(
    private val koinContext: KoinContext,
    private val name: String
) : () -> List<BeanDefinition<*>> {

    override operator fun invoke(): List<BeanDefinition<*>> {
        // The searched type is always the Android Context, whatever name is given, so only Context
        // beans with that name can match.
        return koinContext.beanRegistry.searchByName(name, AndroidContext::class)
    }
}
