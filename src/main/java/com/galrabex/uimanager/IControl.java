/*
 * Lets the form treat every kind of input alike: draw its view, check its value and turn it into
 * the name/value pair to post.
 */
package com.galrabex.uimanager;

import android.view.View;

/**
 * A form control made by {@link ControlFactory} for one input.
 */
interface IControl {
    /**
     * The view to draw, or null for a control that is not shown.
     */
    View getView();

    UiInput getUiInput();

    boolean isDataValid();

    UiInputRequestDTO getUiInputRequestDTO();
}
