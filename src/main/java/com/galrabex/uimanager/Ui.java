/*
 * Parses the ui object of a reply into a form and a list of banks; each list item is read as a
 * UiList, with an empty array passed as the default.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

/**
 * The UI part of a reply: a form, or a list of banks.
 */
class Ui {
    private final UiForm form;
    private final UiList[] list;

    Ui(JSONObject json) {
        form = Utils.getObject(json, "form", UiForm::new);
        list = Utils.getArray(json, "list", new UiList[0], item -> new UiList((JSONObject) item));
    }

    UiForm getForm() {
        return form;
    }

    UiList[] getList() {
        return list;
    }
}
