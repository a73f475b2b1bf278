package com.dordezo.vpnwhitelabel

import android.content.DialogInterface
import android.net.Uri
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program under Robolectric the way Android does: Robolectric creates app.App from the
 * manifest, the host starts the backend replacement, points the app at it and launches the
 * launcher activity. Then it reads the user's actions from standard input, one a line, and prints
 * what the screen shows after each, and any other app's screen the action started:
 *   tap <id> | type <id> <text> | ime <id> | item <list id>[/<view id>] <text> | ok | cancel | back |
 *   launch | notification | show | quit
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host().startBackend().launch()
        println(host.screen())
        while (true) {
            val words = (readLine() ?: return).trim().split(" ", limit = 3)
            val others = host.external.size
            try {
                when (words[0]) {
                    "tap" -> host.tap(words[1])
                    "type" -> host.type(words[1], words.getOrElse(2) { "" })
                    "ime" -> host.imeAction(words[1])
                    "item" -> words[1].split("/").let { host.item(it[0], words.getOrElse(2) { "" }, it.getOrNull(1)) }
                    "notification" -> host.tapNotification()
                    "ok" -> host.dialogButton(DialogInterface.BUTTON_POSITIVE)
                    "cancel" -> host.dialogButton(DialogInterface.BUTTON_NEGATIVE)
                    "back" -> host.top.onBackPressed()
                    "launch" -> host.launch()
                    "quit" -> return
                }
                println(host.settle(1500).screen())
                host.external.drop(others).forEach { println("[other app] ${it.action ?: ""} ${Uri.decode(it.dataString ?: "")}") }
            } catch (e: Exception) {
                println("! $e")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(Start::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
