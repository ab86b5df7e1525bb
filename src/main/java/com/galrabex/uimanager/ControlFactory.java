/*
 * Turns each form input into an IControl that owns its view, knows its value and checks that value
 * against the input's required flag. create picks the kind of control by the input's type. All
 * kinds share the Control base, which builds the name/value pair that ApiController posts. The
 * payment IBAN goes only to the accounts control, which preselects it.
 */
package com.galrabex.uimanager;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

/**
 * Makes the control for an input by its type: "hidden" (not shown, sends its value), "accounts"
 * (a button choosing one of the input's accounts) or else a text field.
 */
class ControlFactory {

    static IControl create(Context context, UiInput input, UiCustomizer uiCustomizer,
                           UiAccountsPopupCustomizer accountsPopupCustomizer, String paymentIBAN) {
        // Type matching is case-sensitive, and a null type yields a text field.
        if ("hidden".equals(input.getType())) {
            return new HiddenControl(input);
        } else if ("accounts".equals(input.getType())) {
            return new AccountsControl(context, input, accountsPopupCustomizer, paymentIBAN);
        }
        return new TextControl(context, input);
    }

    /**
     * A required input is valid only when its value is not empty.
     */
    private abstract static class Control implements IControl {
        private final UiInput mUiInput;

        Control(UiInput input) {
            mUiInput = input;
        }

        abstract String getValue();

        @Override
        public UiInput getUiInput() {
            return mUiInput;
        }

        @Override
        public boolean isDataValid() {
            // A null or empty value fails only when the input is required; an accounts control
            // with no choice returns null and so blocks a required input.
            return !mUiInput.isRequired() || (getValue() != null && !getValue().isEmpty());
        }

        @Override
        public UiInputRequestDTO getUiInputRequestDTO() {
            return new UiInputRequestDTO(mUiInput.getName(), getValue());
        }
    }

    private static class HiddenControl extends Control {
        HiddenControl(UiInput input) {
            super(input);
        }

        @Override
        String getValue() {
            // Sends the server's value unchanged.
            return getUiInput().getValue();
        }

        @Override
        public View getView() {
            return null;
        }
    }

    private static class TextControl extends Control {
        private final EditText mEditText;

        TextControl(Context context, UiInput input) {
            super(input);
            mEditText = new EditText(context);
            // Starts with the server's value, which the user may edit; getValue reads the live
            // text on every call.
            mEditText.setText(input.getValue());
        }

        @Override
        String getValue() {
            return mEditText.getText().toString();
        }

        @Override
        public View getView() {
            return mEditText;
        }
    }

    /**
     * Shows the chosen account; a tap opens the list of the input's accounts. The default IBAN is
     * chosen at first when it is one of them.
     */
    private static class AccountsControl extends Control {
        private final Button mButton;
        private String mAccount;

        AccountsControl(Context context, UiInput input, UiAccountsPopupCustomizer customizer,
                        String paymentIBAN) {
            super(input);
            // A missing accounts array is treated as empty, so the popup then lists nothing.
            String[] accounts = input.getAccounts() == null ? new String[0] : input.getAccounts();
            mButton = new Button(context);
            // A null or unlisted paymentIBAN leaves no account chosen, and the button shows the
            // popup title instead.
            if (Arrays.asList(accounts).contains(paymentIBAN)) {
                mAccount = paymentIBAN;
                mButton.setText(paymentIBAN);
            } else {
                mButton.setText(customizer.getTitle());
            }
            // A new dialog is built on each tap, always listing the accounts array captured here.
            mButton.setOnClickListener(view -> new AlertDialog.Builder(context)
                    .setTitle(customizer.getTitle())
                    .setItems(accounts, (dialog, which) -> {
                        // which is the tapped row's index into accounts.
                        mAccount = accounts[which];
                        mButton.setText(mAccount);
                    })
                    .show());
        }

        @Override
        String getValue() {
            return mAccount;
        }

        @Override
        public View getView() {
            return mButton;
        }
    }
}
