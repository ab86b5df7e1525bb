/*
 * Parses one form input from the reply: its name, label, type, starting value, required flag and
 * accounts list. ControlFactory picks the control by type, and the name joined with the control's
 * value becomes the posted pair.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

/**
 * An input of a form. An "accounts" input offers the IBANs in accounts.
 */
class UiInput {
    private final String name;
    private final String label;
    private final String type;
    private final String value;
    private final boolean required;
    private final String[] accounts;

    UiInput(JSONObject json) {
        name = Utils.getString(json, "name");
        label = Utils.getString(json, "label");
        type = Utils.getString(json, "type");
        value = Utils.getString(json, "value");
        // A missing required key makes the input optional.
        required = json.optBoolean("required");
        // Every input reads accounts, whatever its type, with an empty array passed as the
        // default.
        accounts = Utils.getArray(json, "accounts", new String[0], String::valueOf);
    }

    String getName() {
        return name;
    }

    String getLabel() {
        return label;
    }

    String getType() {
        return type;
    }

    String getValue() {
        return value;
    }

    boolean isRequired() {
        return required;
    }

    String[] getAccounts() {
        return accounts;
    }
}
