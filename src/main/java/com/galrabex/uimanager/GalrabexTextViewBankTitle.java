/*
 * Turns the padded text view into a title of 20 sp, bold and centred horizontally, keeping the
 * parent's text and padding.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;

/**
 * The bank's title under its logo: larger, bold and centred.
 */
class GalrabexTextViewBankTitle extends GalrabexTextView {

    GalrabexTextViewBankTitle(Context context, String text, UiCustomizer uiCustomizer) {
        super(context, text, uiCustomizer);
        mTextView.setTextSize(20);
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
