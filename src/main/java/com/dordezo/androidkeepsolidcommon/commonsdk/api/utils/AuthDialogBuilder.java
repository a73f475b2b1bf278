/*
 * Extends the shared dialog builder with a layout holding a username field and a password field,
 * and passes their text to a four-argument listener when the positive button is pressed. The
 * parent constructor inflates the layout through getView and then calls initView, which looks up
 * both fields.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.dordezo.androidkeepsolidcommon.R;

/******************************************************************************
 *
 *  AuthDialogBuilder.java
 *
 *
 *  Description:
 *   DialogBuilder with 2 EditText fields
 *
 *****************************************************************************/

public class AuthDialogBuilder extends DialogBuilder {

    /**
     * Assigned in initView while the parent constructor runs, so these fields must keep no
     * initializer, because an initializer would run after super() returns and overwrite the
     * lookups.
     */
    private EditText userName;
    private EditText passInput;

    public AuthDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected View getView(Context context) {
        return View.inflate(context, R.layout.auth_dialog_layout, null);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        userName = mDialogView.findViewById(R.id.username_input);
        passInput = mDialogView.findViewById(R.id.pass_input);
    }

    /**
     * Both fields are read at click time, so the listener gets whatever was typed when the button
     * was pressed.
     */
    public AlertDialog.Builder setPositiveButton(String text, final AuthDialogClickListener listener) {
        return super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which, userName.getText().toString(), passInput.getText().toString());
            }
        });
    }

    public interface AuthDialogClickListener {
        void onClick(DialogInterface dialog, int which, String username, String pass);
    }
}
