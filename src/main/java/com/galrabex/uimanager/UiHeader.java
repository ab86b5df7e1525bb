/*
 * Reads the logo, darkLogo and title strings from a JSON object, each through Utils.getString; the
 * object keeps nothing else.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

class UiHeader {
    private final String logo;
    private final String darkLogo;
    private final String title;

    UiHeader(JSONObject json) {
        logo = Utils.getString(json, "logo");
        darkLogo = Utils.getString(json, "darkLogo");
        title = Utils.getString(json, "title");
    }

    String getLogo() {
        return logo;
    }

    String getDarkLogo() {
        return darkLogo;
    }

    String getTitle() {
        return title;
    }
}
