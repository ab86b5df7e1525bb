/*
 * Reuses the invalid-input title and message fields for a leave-payment confirmation; the button
 * texts stay OK and Cancel.
 */
package com.galrabex.uimanager;

/**
 * The texts of the dialog that asks to confirm leaving the payment.
 */
class UiMessageEndDialogCustomizer extends UiMessageDialogCustomizer {

    UiMessageEndDialogCustomizer() {
        invalidInputDataDialogTitle = "Leave the payment?";
        invalidInputDataDialogMessage = "The payment is not finished. Do you want to close it?";
    }
}
