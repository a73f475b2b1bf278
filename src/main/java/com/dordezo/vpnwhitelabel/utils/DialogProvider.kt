/*
 * Shows and hides one reusable loading fragment over the activity content, and builds alert
 * dialogs with one or two buttons. Show and hide act on the same LoadingDialog instance, and the
 * most recently built alert is kept in alertDialog. Exceptions raised while removing the loader or
 * building and showing an alert are caught and ignored, so callers never see them.
 */
package com.dordezo.vpnwhitelabel.utils

import android.content.Context
import android.content.DialogInterface
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import com.dordezo.vpnwhitelabel.ui.LoadingDialog

class DialogProvider {

    /**
     * Created once per provider, so hideLoadingDialog can only remove this exact instance and
     * never a loader added by someone else.
     */
    private val loadingDialog = LoadingDialog()
    private var alertDialog: AlertDialog? = null

    fun showLoadingDialog(fragmentManager: FragmentManager) {
        // Removing first stops the same fragment instance from being added twice when show is
        // called again before hide.
        hideLoadingDialog(fragmentManager)
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, loadingDialog)
                .commit()
    }

    fun hideLoadingDialog(fragmentManager: FragmentManager) {
        // A commit can throw, for example after the activity has saved its state; catching it
        // means hiding never crashes the caller.
        try {
            fragmentManager.beginTransaction()
                    .remove(loadingDialog)
                    .commit()
        } catch (e: Exception) {

        }
    }

    fun showAlertDialog(title: String, msg: String, context: Context,
                        positiveTitle: String, positiveCallback: DialogInterface.OnClickListener,
                        negativeTitle: String, negativeCallback: DialogInterface.OnClickListener) {
        try {
            alertDialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(positiveTitle, positiveCallback)
                    .setNegativeButton(negativeTitle, negativeCallback)
                    .create()
            alertDialog?.show()
        } catch (e: Exception) {
        }
    }

    fun showAlertDialog(title: String, msg: String, context: Context,
                        positiveTitle: String, positiveCallback: DialogInterface.OnClickListener) {
        try {
            alertDialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(positiveTitle, positiveCallback)
                    .create()
            alertDialog?.show()
        } catch (e: Exception) {
        }

    }

    /**
     * Uses a single "Ok" button whose listener just dismisses the dialog.
     */
    fun showAlertDialog(title: String, msg: String, context: Context) {
        showAlertDialog(title, msg, context, "Ok", DialogInterface.OnClickListener
        { dialogInterface, i ->
            dialogInterface?.dismiss()
        })
    }
}
