package com.dordezo.vpnwhitelabel.app

import org.koin.dsl.module.applicationContext

/**
 * Wraps AppModuleDefinition as a Koin module value.
 */
val appModule = applicationContext(AppModuleDefinition)
