/*
 * Reads an action object from the reply, taking each string through Utils.getString and the inputs
 * as a string array. The no-argument constructor leaves every field unset. Only the start and end
 * URLs can change afterwards, and GalrabexWebView reads them to load the bank's page and to detect
 * its end.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

/**
 * Where a form posts (url, contentType, inputs), or the bank's page it opens (startUrl, endUrl,
 * external).
 */
class UiAction {
    private String url;
    private String startUrl;
    private String endUrl;
    private String contentType;
    private boolean external;
    private String[] inputs;

    UiAction() {
    }

    UiAction(JSONObject json) {
        url = Utils.getString(json, "url");
        startUrl = Utils.getString(json, "startUrl");
        endUrl = Utils.getString(json, "endUrl");
        contentType = Utils.getString(json, "contentType");
        // optBoolean gives false when the key is missing.
        external = json.optBoolean("external");
        // Each array item becomes a string through String.valueOf.
        inputs = Utils.getArray(json, "inputs", new String[0], String::valueOf);
    }

    String getUrl() {
        return url;
    }

    String getStartUrl() {
        return startUrl;
    }

    void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    String getEndUrl() {
        return endUrl;
    }

    void setEndUrl(String endUrl) {
        this.endUrl = endUrl;
    }

    String getContentType() {
        return contentType;
    }

    boolean isExternal() {
        return external;
    }

    String[] getInputs() {
        return inputs;
    }
}
