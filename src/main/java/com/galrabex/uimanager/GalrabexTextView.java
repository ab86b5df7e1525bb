/*
 * Creates a TextView with the given text and 8 dp of padding on every side, converted to pixels
 * for the screen by Utils.dpToPixels; subclasses restyle it through the protected field.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A text of the payment panel.
 */
class GalrabexTextView {
    protected final TextView mTextView;

    GalrabexTextView(Context context, String text, UiCustomizer uiCustomizer) {
        mTextView = new TextView(context);
        mTextView.setText(text);
        int padding = Utils.dpToPixels(context, 8);
        mTextView.setPadding(padding, padding, padding, padding);
    }

    View getView() {
        return mTextView;
    }
}
