/*
 * Takes a readable message from an error reply's body, preferring its JSON "message" field. A JSON
 * body without "message" also keeps the whole body as the message.
 */
package com.galrabex.uimanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to a bad request. Its message is the reply's "message", or the whole reply
 * when that is not JSON.
 */
class ApiError {
    private String message;

    ApiError(String body) {
        try {
            message = new JSONObject(body).optString("message", body);
        } catch (JSONException e) {
            message = body;
        }
    }

    String getMessage() {
        return message;
    }
}
