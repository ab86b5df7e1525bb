/*
 * Reads a named label text from JSON; either field is null when its key is missing or JSON null.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

class UiLabel {
    private final String name;
    private final String lbl;

    UiLabel(JSONObject json) {
        name = Utils.getString(json, "name");
        lbl = Utils.getString(json, "lbl");
    }

    String getName() {
        return name;
    }

    String getLbl() {
        return lbl;
    }
}
