/*
 * Parses a form from the reply: its inputs and labels as arrays, with empty arrays passed as
 * defaults, plus its action and actionTrigger objects. Inputs feed ControlFactory, labels feed
 * views such as GalrabexPaymentResultTable, and the action says where submitted values go.
 */
package com.galrabex.uimanager;

import org.json.JSONObject;

class UiForm {
    private final UiInput[] inputs;
    private final UiLabel[] labels;
    private final UiAction action;
    private final UiActionTrigger actionTrigger;

    UiForm(JSONObject json) {
        inputs = Utils.getArray(json, "inputs", new UiInput[0], item -> new UiInput((JSONObject) item));
        labels = Utils.getArray(json, "labels", new UiLabel[0], item -> new UiLabel((JSONObject) item));
        action = Utils.getObject(json, "action", UiAction::new);
        actionTrigger = Utils.getObject(json, "actionTrigger", UiActionTrigger::new);
    }

    UiInput[] getInputs() {
        return inputs;
    }

    UiLabel[] getLabels() {
        return labels;
    }

    UiAction getAction() {
        return action;
    }

    UiActionTrigger getActionTrigger() {
        return actionTrigger;
    }
}
