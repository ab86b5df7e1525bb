/*
 * Supplies the accounts popup's title, which AccountsControl also shows on its button until an
 * account is chosen.
 */
package com.galrabex.uimanager;

/**
 * The texts of the popup that lists the accounts to choose from.
 */
class UiAccountsPopupCustomizer {
    private String title = "Choose an account";

    String getTitle() {
        return title;
    }
}
