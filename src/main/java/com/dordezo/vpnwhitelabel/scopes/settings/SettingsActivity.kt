/*
 * Shows the account settings screen and turns its taps into presenter calls, navigation or outside
 * intents. The injected presenter gets this activity as its view in onCreate, and its initialize
 * call is posted afterwards. The view methods fill in email and expiry and show the loading and
 * alert dialogs. Logout goes through a confirmation dialog, and the view's logout finishes with
 * RESULT_OK.
 */
package com.dordezo.vpnwhitelabel.scopes.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProviderManager
import com.dordezo.vpnwhitelabel.R
import com.dordezo.vpnwhitelabel.app.Router
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import org.koin.android.ext.android.inject

class SettingsActivity : AppCompatActivity(), SettingsContract.View {

    /**
     * Resolved lazily by Koin on first access, like dialogProvider.
     */
    val presenter: SettingsContract.Presenter by inject()
    val dialogProvider: DialogProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Set before initialize is posted below, so the presenter has a view to call back into.
        presenter.view = this

        findViewById<ImageView>(R.id.ivClose).setOnClickListener { onBackPressed() }

        findViewById<ImageView>(R.id.ivLogout).setOnClickListener {
            // Only the positive button reaches the presenter; cancel just dismisses the dialog and
            // leaves the screen as it is.
            dialogProvider.showAlertDialog(getString(R.string.information), getString(R.string.log_out_confirm),
                    this, getString(R.string.log_out), DialogInterface.OnClickListener { _, _ -> presenter.logout() },
                    getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() })
        }

        findViewById<RelativeLayout>(R.id.llChangePass).setOnClickListener { Router.showChangePassScreen(this) }

        findViewById<RelativeLayout>(R.id.llRateUs).setOnClickListener {
            val marketLink = "https://play.google.com/store/apps/details?id=com.example.vpnapp"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(marketLink)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.llSupport).setOnClickListener {
            // Only the presenter-composed body goes through Uri.encode, so its spaces and line
            // breaks are percent-encoded.
            val mailto = "mailto:" + KSStringProviderManager.getInstance().getStringProvider().getSupportAddress() + "?cc=&subject=&body=" + Uri.encode(presenter.composeSupportText())

            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse(mailto)

            // startActivity throws when no app handles a mailto ACTION_SENDTO; the catch shows an
            // error alert instead of crashing.
            try {
                startActivity(emailIntent)
            } catch (e: java.lang.Exception) {
                showAlert(getString(R.string.error), getString(R.string.no_email_app_error))
            }
        }

        // The 50 ms post runs initialize on the main thread after onCreate has returned, not
        // inside it.
        findViewById<ImageView>(R.id.ivClose).postDelayed({ presenter.initialize() }, 50)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for the change-password request opens the auth screen; other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == Router.CHANGE_PASS_RESULT_CODE) {
            Router.showAuthScreen(this)
        }
    }

    override fun setInfo(email: String, expire: String) {
        findViewById<TextView>(R.id.tvEmail).text = email
        findViewById<TextView>(R.id.tvExpire).text = expire
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // RESULT_CANCELED means the screen closed without a logout.
        setResult(Activity.RESULT_CANCELED)
    }

    override fun logout() {
        // RESULT_OK tells the launching screen that the user logged out.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showLoading() {
        dialogProvider.showLoadingDialog(supportFragmentManager)
    }

    override fun hideLoading() {
        dialogProvider.hideLoadingDialog(supportFragmentManager)
    }

    override fun showAlert(title: String, error: String) {
        dialogProvider.showAlertDialog(title, error, this)
    }
}
