// Part of the stand-in for the 0.9-era Koin API (see org/koin/Koin.kt): the context startKoin made.
package org.koin.standalone

import org.koin.KoinContext

object StandAloneContext {
    var koinContext: KoinContext? = null
}
