// Part of the stand-in for the 0.9-era Koin API (see org/koin/Koin.kt): start and injection on Android.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.KoinContext
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

/** Declares the modules in a new context, with the Application resolvable as android.content.Context. */
fun startKoin(application: Application, modules: List<Module>) {
    val context = org.koin.dsl.context.Context(KoinContext())
    context.bean<Context> { application }
    modules.forEach { it.declare(context) }
    StandAloneContext.koinContext = context.koinContext
}

inline fun <reified T : Any> ComponentCallbacks.inject() =
        lazy { (StandAloneContext.koinContext as KoinContext).get<T>() }
