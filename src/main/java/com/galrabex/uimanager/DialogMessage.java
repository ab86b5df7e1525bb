/*
 * Builds and shows a message dialog with its own buttons in a custom view below the message.
 * Callers set the title, message, cancel visibility and click actions, then call show. Title,
 * message and visibility set after show do not change a dialog already on screen. dismiss closes
 * the last dialog shown and does nothing before the first show.
 */
package com.galrabex.uimanager;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog with a title, a message, an OK button and a cancel button that stays hidden until
 * setCancelButtonVisibility shows it. Both buttons dismiss the dialog unless given other actions.
 */
class DialogMessage {
    private final UiMessageDialogCustomizer mCustomizer;
    private String mTitle;
    private String mMessage;
    private int mCancelButtonVisibility = View.GONE;
    private AlertDialog mDialog;

    /**
     * Package-visible so callers can replace the actions; the buttons read these fields at click
     * time, so a change made after show still takes effect.
     */
    View.OnClickListener onOkClick = view -> dismiss();
    View.OnClickListener onCancelClick = view -> dismiss();

    DialogMessage(UiMessageDialogCustomizer customizer) {
        mCustomizer = customizer;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    void setMessage(String message) {
        mMessage = message;
    }

    void setCancelButtonVisibility(int visibility) {
        mCancelButtonVisibility = visibility;
    }

    void show(Context context) {
        Button cancelButton = new Button(context);
        cancelButton.setText(mCustomizer.getCancelButtonText());
        cancelButton.setVisibility(mCancelButtonVisibility);
        // The lambda reads the field on each click instead of capturing the listener once.
        cancelButton.setOnClickListener(view -> onCancelClick.onClick(view));

        Button okButton = new Button(context);
        okButton.setText(mCustomizer.getOkButtonText());
        okButton.setOnClickListener(view -> onOkClick.onClick(view));

        // The default horizontal orientation puts cancel to the left of OK.
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancelButton);
        buttons.addView(okButton);

        // Only the latest dialog is kept, so dismiss reaches only that one.
        mDialog = new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setView(buttons)
                .show();
    }

    void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
