/*
 * Supplies default dialog texts through getters; the title and message fields are protected so a
 * subclass constructor can replace them, while the button texts stay fixed.
 */
package com.galrabex.uimanager;

/**
 * The texts of the message dialog; its title and message are those shown for invalid input.
 */
class UiMessageDialogCustomizer {
    /**
     * A subclass constructor overwrites these two after this initializer has run.
     */
    protected String invalidInputDataDialogTitle = "Invalid data";
    protected String invalidInputDataDialogMessage = "Please fill in all fields correctly.";
    private String okButtonText = "OK";
    private String cancelButtonText = "Cancel";

    String getInvalidInputDataDialogTitle() {
        return invalidInputDataDialogTitle;
    }

    String getInvalidInputDataDialogMessage() {
        return invalidInputDataDialogMessage;
    }

    String getOkButtonText() {
        return okButtonText;
    }

    String getCancelButtonText() {
        return cancelButtonText;
    }
}
