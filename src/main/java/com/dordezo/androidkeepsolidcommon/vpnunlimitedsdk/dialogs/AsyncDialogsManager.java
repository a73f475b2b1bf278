package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.Constants;

import java.util.concurrent.Semaphore;

/**
 * Shows a DialogActivity from a worker thread, such as the service's, and waits for its answer.
 */
public class AsyncDialogsManager {

    /**
     * Blocks until the dialog is answered, so it must not run on the main thread. Returns the
     * answer, or null when the dialog was cancelled.
     */
    public static Bundle showDialog(Context context, DialogActivity.DIALOG dialog) throws InterruptedException {
        final Bundle[] answer = new Bundle[1];
        // The first acquire takes the only permit, so the second waits for the answer.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.acquire();
        // A ResultReceiver reaches back across processes, from the activity to this service.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode == Activity.RESULT_OK ? resultData : null;
                semaphore.release();
            }
        };

        Intent intent = new Intent(context, DialogActivity.class);
        intent.setAction(Constants.getInstance().LAUNCH_INTENT_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(DialogActivity.DIALOG_EXTRA, dialog);
        intent.putExtra(DialogActivity.RESULT_RECEIVER_EXTRA, receiver);
        context.startActivity(intent);

        semaphore.acquire();
        return answer[0];
    }
}
