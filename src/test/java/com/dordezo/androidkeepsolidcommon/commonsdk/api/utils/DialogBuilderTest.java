/*
 * Builds dialogs with DialogBuilder and AuthDialogBuilder in an activity that has been set up,
 * then shows them. It reads the title, message and input views by the SDK's ids and clicks the
 * positive button. Listeners log into clicks, and the main looper is idled after each click
 * because AlertDialog delivers button clicks as a message on that looper.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.dordezo.androidkeepsolidcommon.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's dialog builders showing their layouts in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> clicks = new ArrayList<>();

    private Activity activity() {
        // setup() takes the activity through create, start and resume so that it can show a
        // dialog.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void dialogShowsTitleMessageAndRunsTheButtonsListener() {
        AlertDialog dialog = new DialogBuilder(activity()).setTitle("Title").setMessage("Message")
                .setPositiveButton("OK", (d, which) -> clicks.add("ok")).create();
        dialog.show();

        assertEquals("Title", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // performClick returns true only when a click listener is attached.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ok"), clicks);
    }

    @Test
    public void authDialogHandsItsInputsToTheButtonsListener() {
        AuthDialogBuilder builder = new AuthDialogBuilder(activity());
        builder.setTitle("Sign in");
        // This four-argument listener also receives the username and password typed into the
        // dialog.
        builder.setPositiveButton("Sign in", (d, which, username, pass) -> clicks.add(username + "/" + pass));
        AlertDialog dialog = builder.create();
        dialog.show();

        assertEquals("Sign in", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.username_input)).setText("ada");
        ((EditText) dialog.findViewById(R.id.pass_input)).setText("secret");
        // The inputs are filled in before the click, so the listener gets the texts set just
        // above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ada/secret"), clicks);
    }
}
