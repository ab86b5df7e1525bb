/*
 * Parses one server reply into final fields: missing flags read false, a missing or non-object
 * header or ui reads null, and consent and result keep whatever JSON value was sent.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

/**
 * A reply of the payment server. Consent and result stay raw JSON values, so a JSON null reads
 * "null".
 */
class UiResponseDTO {
    private final Object consent;
    private final Object result;
    private final boolean lastStep;
    private final boolean closeWindow;
    private final UiHeader header;
    private final Ui ui;

    UiResponseDTO(JSONObject json) {
        // opt returns Java null for an absent key, which differs from JSONObject.NULL for an
        // explicit null.
        consent = json.opt("consent");
        result = json.opt("result");
        // optBoolean yields false for an absent key, so an absent flag reads as false.
        lastStep = json.optBoolean("lastStep");
        closeWindow = json.optBoolean("closeWindow");
        header = Utils.getObject(json, "header", UiHeader::new);
        ui = Utils.getObject(json, "ui", Ui::new);
    }

    Object getConsent() {
        return consent;
    }

    Object getResult() {
        return result;
    }

    boolean isLastStep() {
        return lastStep;
    }

    boolean isCloseWindow() {
        return closeWindow;
    }

    UiHeader getHeader() {
        return header;
    }

    Ui getUi() {
        return ui;
    }
}
