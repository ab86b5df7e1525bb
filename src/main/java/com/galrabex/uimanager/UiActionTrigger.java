/*
 * Holds the label read from a form's actionTrigger object in the reply.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

class UiActionTrigger {
    private final String label;

    UiActionTrigger(JSONObject json) {
        label = Utils.getString(json, "label");
    }

    String getLabel() {
        return label;
    }
}
