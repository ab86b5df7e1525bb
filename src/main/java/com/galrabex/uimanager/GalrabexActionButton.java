/*
 * Wraps one plain Button made with the given context and returns that same instance from every
 * getView call.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * The button that submits a form.
 */
class GalrabexActionButton {
    private final Button mButton;

    GalrabexActionButton(Context context, UiCustomizer uiCustomizer) {
        mButton = new Button(context);
    }

    View getView() {
        return mButton;
    }
}
