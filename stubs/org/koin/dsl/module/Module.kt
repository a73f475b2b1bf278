// Part of the stand-in for the 0.9-era Koin API (see org/koin/Koin.kt): a module is the block that
// declares its definitions.
package org.koin.dsl.module

import org.koin.dsl.context.Context

class Module(val declare: Context.() -> Unit)

fun applicationContext(declare: Context.() -> Unit) = Module(declare)
