/*
 * Holds the panel's look settings; showCloseButton has no setter, so it stays true.
 */
package com.galrabex.uimanager;

/**
 * The look of the payment panel. The close button is shown by default.
 */
class UiCustomizer {
    private boolean showCloseButton = true;

    boolean getShowCloseButton() {
        return showCloseButton;
    }
}
