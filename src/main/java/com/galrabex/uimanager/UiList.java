/*
 * Reads one bank entry from JSON into fixed fields: the text fields go through Utils.getString, so
 * missing keys give null, and the nested action goes through Utils.getObject.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

/**
 * A bank of the bank list.
 */
class UiList {
    private final String name;
    private final String country;
    private final String countryCode;
    private final String countryFlagUrl;
    private final UiAction action;

    UiList(JSONObject json) {
        name = Utils.getString(json, "name");
        country = Utils.getString(json, "country");
        countryCode = Utils.getString(json, "countryCode");
        countryFlagUrl = Utils.getString(json, "countryFlagUrl");
        // Null when action is absent or is not a JSON object; otherwise a UiAction is built from
        // it.
        action = Utils.getObject(json, "action", UiAction::new);
    }

    String getName() {
        return name;
    }

    String getCountry() {
        return country;
    }

    String getCountryCode() {
        return countryCode;
    }

    String getCountryFlagUrl() {
        return countryFlagUrl;
    }

    UiAction getAction() {
        return action;
    }
}
