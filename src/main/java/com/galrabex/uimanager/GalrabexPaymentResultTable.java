/*
 * Lays out a payment's result vertically: a close icon on top, hidden until
 * setOnCloseClickListener is called, then one text row per label. The label named
 * uiPaymentIsSuccessful gets no row.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The payment's result: one row per label but the uiPaymentIsSuccessful marker, and a close
 * button that shows once it has a listener.
 */
class GalrabexPaymentResultTable extends LinearLayout {
    private final ImageView mCloseButton;

    GalrabexPaymentResultTable(Context context, UiLabel[] labels, UiCustomizer uiCustomizer) {
        super(context);
        setOrientation(VERTICAL);

        mCloseButton = new ImageView(context);
        mCloseButton.setImageResource(R.drawable.close_icon);
        mCloseButton.setVisibility(GONE);
        addView(mCloseButton);

        for (UiLabel label : labels) {
            // Rows keep the server's label order, and the constant-first equals shows a label with
            // a null name as a normal row.
            if (!"uiPaymentIsSuccessful".equals(label.getName())) {
                addView(new GalrabexTextView(context, label.getLbl(), uiCustomizer).getView());
            }
        }
    }

    void setOnCloseClickListener(View.OnClickListener listener) {
        // The icon appears only once something handles its click.
        mCloseButton.setOnClickListener(listener);
        mCloseButton.setVisibility(VISIBLE);
    }
}
