/*
 * Centralises screen navigation as static helpers on a companion object, each building an explicit
 * Intent for one activity. Three screens are opened for a result and tagged with the request codes
 * below, which the calling activity compares in onActivityResult; the rest are fire-and-forget.
 */
package com.dordezo.vpnwhitelabel.app

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import com.dordezo.vpnwhitelabel.scopes.auth.AuthActivity
import com.dordezo.vpnwhitelabel.scopes.purchase.PurchaseActivity
import com.dordezo.vpnwhitelabel.scopes.servers.ServersActivity
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsActivity
import com.dordezo.vpnwhitelabel.scopes.settings.password.ChangePassActivity
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity

class Router{
    companion object{
        /**
         * Request codes passed to startActivityForResult; they must stay distinct so a caller can
         * tell which screen returned.
         */
        const val SERVERS_RESULT_CODE = 1001
        const val SETTING_LOGOUT_RESULT_CODE = 1002
        const val CHANGE_PASS_RESULT_CODE = 1003

        fun showAuthScreen(context: Context){
            val intent = Intent(context, AuthActivity::class.java)
            // NEW_TASK lets this be called with a non-Activity context such as the application
            // context, where startActivity would otherwise throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        fun showVpnScreen(context: Context){
            val intent = Intent(context, VpnActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Takes an AppCompatActivity because only an Activity can start another for a result and
         * receive it back.
         */
        fun showServersScreen(context: AppCompatActivity){
            val intent = Intent(context, ServersActivity::class.java)
            context.startActivityForResult(intent, SERVERS_RESULT_CODE)
        }

        fun showPurchaseScreen(context: Context){
            val intent = Intent(context, PurchaseActivity::class.java)
            context.startActivity(intent)
        }
        fun showSettingsScreen(context: AppCompatActivity){
            val intent = Intent(context, SettingsActivity::class.java)
            context.startActivityForResult(intent, SETTING_LOGOUT_RESULT_CODE)
        }
        fun showChangePassScreen(context: AppCompatActivity){
            val intent = Intent(context, ChangePassActivity::class.java)
            context.startActivityForResult(intent, CHANGE_PASS_RESULT_CODE)
        }

    }
}
