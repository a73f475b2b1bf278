/*
 * Builds an AlertDialog whose title, message, icon, divider and optional custom panel live in an
 * inflated layout instead of the platform's own views, so the setters here write into that layout.
 * The constructor inflates the layout via getView, attaches it with setView and then runs initView
 * to look up the views and apply default colours. Subclasses override getView and initView to swap
 * the layout. create defers button styling to an OnShowListener, which picks background drawables
 * for the visible buttons according to how many there are.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordezo.androidkeepsolidcommon.R;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
 *
 *  DialogBuilder.java
 *
 *  Description:
 *   DialogBuilder with title TextView, message TextView
 *   and alertActionButtons
 *
 *****************************************************************************/

public class DialogBuilder extends AlertDialog.Builder {
    private static final String LOG_TAG = DialogBuilder.class.getSimpleName();
    /**
     * The inflated root, protected so subclasses can find their own views in initView; it is set
     * before initView runs.
     */
    protected View mDialogView;
    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;

    public DialogBuilder(Context context) {
        super(context);
        // Order matters: initView looks views up inside mDialogView, so it must be inflated first.
        // Both calls dispatch to subclass overrides before the subclass constructor body has run.
        mDialogView = getView(context);
        setView(mDialogView);
        initView(context);
    }

    protected void initView(Context context) {
        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mMessage = mDialogView.findViewById(R.id.message);
        // Lets a message longer than its TextView scroll instead of being cut off.
        mMessage.setMovementMethod(new ScrollingMovementMethod());
        mIcon = mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);

        // Defaults applied at construction; any later setTitleColor, setMessageColor,
        // setDividerColor or setColor call replaces them.
        setTitleColor(context.getResources().getColor(R.color.vpnu_sdk_dialog_title_color));
        setDividerColor(context.getResources().getColor(R.color.vpnu_sdk_divider));
        setMessageColor(Color.BLACK);
    }

    protected View getView(Context context) {
        return View.inflate(context, R.layout.custom_dialog_layout, null);
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" for red, and
     * throws IllegalArgumentException for text it cannot parse; the other String colour overloads
     * behave the same.
     */
    public DialogBuilder setDividerColor(String color) {
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public DialogBuilder setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    /**
     * Writes into the layout's own title view rather than the builder's title, and returns
     * DialogBuilder so chained calls keep this type.
     */
    @Override
    public DialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public DialogBuilder setTitle(int titleId) {
        mTitle.setText(titleId);
        return this;
    }

    public DialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    public DialogBuilder setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    public DialogBuilder setMessageColor(String color) {
        mMessage.setTextColor(Color.parseColor(color));
        return this;
    }

    public DialogBuilder setMessageColor(int color) {
        mMessage.setTextColor(color);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        mMessage.setText(messageId);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    /**
     * Applies one colour to the message text, the title text and the divider background together,
     * overriding earlier per-view colours.
     */
    public DialogBuilder setColor(int color) {
        mMessage.setTextColor(color);
        mTitle.setTextColor(color);
        mDivider.setBackgroundColor(color);
        return this;
    }

    public DialogBuilder setIcon(int resourceId) {
        mIcon.setImageResource(resourceId);
        return this;
    }

    public DialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Each call inflates a fresh view and adds it to the customPanel frame, so two calls stack two
     * views in the panel.
     */
    public DialogBuilder setCustomView(int layoutId, Context context) {
        View customView = View.inflate(context, layoutId, null);
        FrameLayout frameLayout = mDialogView.findViewById(R.id.customPanel);
        frameLayout.addView(customView);
        return this;
    }

    @Override
    public AlertDialog create() {
        Log.v(LOG_TAG, "create");
        final AlertDialog alertDialog = super.create();
        // Which buttons are visible is settled only once the dialog is shown, so styling runs in
        // onShow instead of here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                List<Button> actionButtons = new ArrayList<>();
                Button buttonNegative =  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button buttonNeutral =  alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                Button buttonPositive =  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Only buttons that exist and are on screen are counted; with none, no branch
                // below runs and the buttons keep their default look.
                if (buttonNegative != null && buttonNegative.isShown())
                    actionButtons.add(buttonNegative);
                if (buttonNeutral != null && buttonNeutral.isShown())
                    actionButtons.add(buttonNeutral);
                if (buttonPositive != null && buttonPositive.isShown())
                    actionButtons.add(buttonPositive);
                Log.v(LOG_TAG, "buttons " + actionButtons.size());
                // Example: with positive and negative set, the list holds two buttons, so negative
                // gets the right selector and positive the left; with only neutral, it gets the
                // single-button selector.
                if (actionButtons.size() == 1) {
                    setButtonStyle(actionButtons.get(0), R.drawable.alert_dialog_single_button_selector);
                } else if (actionButtons.size() == 2) {
                    // With two buttons, negative takes the right background if shown and the
                    // other button takes the left. Otherwise neutral is right and positive is
                    // left.
                    if (actionButtons.contains(buttonNegative)) {
                        setButtonStyle(buttonNegative, R.drawable.alert_dialog_right_button_selector);
                        if (actionButtons.contains(buttonPositive))
                            setButtonStyle(buttonPositive, R.drawable.alert_dialog_left_button_selector);
                        else setButtonStyle(buttonNeutral, R.drawable.alert_dialog_left_button_selector);
                    } else {
                        setButtonStyle(buttonNeutral, R.drawable.alert_dialog_right_button_selector);
                        setButtonStyle(buttonPositive, R.drawable.alert_dialog_left_button_selector);
                    }
                } else if (actionButtons.size() == 3) {
                    setButtonStyle(buttonNegative, R.drawable.alert_dialog_right_button_selector);
                    setButtonStyle(buttonNeutral, R.drawable.alert_dialog_center_button_selector);
                    setButtonStyle(buttonPositive, R.drawable.alert_dialog_left_button_selector);
                }
            }
        });
        return alertDialog;
    }

    private void setButtonStyle(Button alertButton, int backgroundDrawableId) {
        // Sets both the background selector and a text colour state list, so the pressed and
        // normal states follow the dialog's button styling.
        if (alertButton != null) {
            alertButton.setBackgroundResource(backgroundDrawableId);
            alertButton.setTextColor(getContext().getResources().getColorStateList(R.color.dialog_btn_text_selector));
        }
    }
}
