/*
 * Reads a dialog kind and a result receiver from the launching intent. It then shows either the
 * system VPN consent screen or a tunnel error alert. It reports one result code with an empty
 * bundle, then finishes.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dordezo.androidkeepsolidcommon.R;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.utils.DialogBuilder;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

/**
 * Shows one dialog for AsyncDialogsManager and sends the answer back through the result receiver
 * in its intent.
 */
public class DialogActivity extends Activity {

    public static final String DIALOG_EXTRA = "DIALOG_EXTRA";
    public static final String RESULT_RECEIVER_EXTRA = "RESULT_RECEIVER_EXTRA";
    /**
     * Used only to recognise the consent screen's result in onActivityResult.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 1;

    public enum DIALOG {
        OBTAIN_LAUNCH_VPN_PERMISSION,
        TUN_ERROR
    }

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the switch, because every branch ends in answer(), which sends through this
        // receiver.
        resultReceiver = getIntent().getParcelableExtra(RESULT_RECEIVER_EXTRA);

        switch ((DIALOG) getIntent().getSerializableExtra(DIALOG_EXTRA)) {
            case OBTAIN_LAUNCH_VPN_PERMISSION:
                // The system shows its own consent screen; null means consent was given before.
                Intent permissionIntent = VpnService.prepare(this);
                if (permissionIntent == null) {
                    // Consent already exists, so the answer goes back at once and the activity
                    // finishes without showing anything.
                    answer(RESULT_OK);
                } else {
                    startActivityForResult(permissionIntent, VPN_PERMISSION_REQUEST_CODE);
                }
                break;
            case TUN_ERROR:
                // The OK button has no listener of its own. Pressing it dismisses the dialog, and
                // the dismiss listener then sends RESULT_OK, so any way of closing the alert
                // counts as acknowledged.
                new DialogBuilder(this)
                        .setTitle(R.string.error)
                        .setMessage(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_TUN_ERROR).toString())
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                answer(RESULT_OK);
                            }
                        })
                        .create().show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            // Forwards the consent screen's code: RESULT_OK when the user allowed it, another code
            // otherwise, which AsyncDialogsManager turns into a null answer.
            answer(resultCode);
        }
    }

    private void answer(int resultCode) {
        // The bundle is always empty, so the caller learns only the result code; finish then
        // closes the activity once the answer is sent.
        resultReceiver.send(resultCode, new Bundle());
        finish();
    }
}
