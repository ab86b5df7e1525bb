/*
 * Groups static helpers for the UI classes: JSON readers that turn absent or mistyped keys into
 * null, a label lookup by name, dp-to-pixel conversion and a shortcut that shows an error dialog.
 */
package com.galrabex.uimanager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.function.Function;

class Utils {

    /**
     * Matches by exact name; name must not be null, and an empty array gives false.
     */
    static boolean uiLabelIsInList(String name, UiLabel[] labels) {
        for (UiLabel label : labels) {
            if (name.equals(label.getName())) {
                return true;
            }
        }
        return false;
    }

    static int dpToPixels(Context context, int dp) {
        // Rounds the scaled value, e.g. 15 dp at density 1.5 is 22.5, rounded to 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static void showErrorMessage(Context context, String message,
                                 UiMessageDialogCustomizer customizer) {
        DialogMessage dialogMessage = new DialogMessage(customizer);
        dialogMessage.setMessage(message);
        dialogMessage.show(context);
    }

    /**
     * The text under the key, or null when it is missing or JSON null.
     */
    static String getString(JSONObject json, String key) {
        // optString turns a non-string value into text, e.g. the number 5 becomes "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The object under the key made into T, or null when there is none.
     */
    static <T> T getObject(JSONObject json, String key, Function<JSONObject, T> parse) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : parse.apply(value);
    }

    /**
     * The array under the key with each item made into T, or null when there is none.
     */
    static <T> T[] getArray(JSONObject json, String key, T[] type, Function<Object, T> parse) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        // copyOf yields an array of the same runtime type as type, sized to the JSON array; every
        // entry is then overwritten, and an empty JSON array gives a zero-length array rather than
        // null.
        T[] items = Arrays.copyOf(type, array.length());
        for (int i = 0; i < items.length; i++) {
            // Each item reaches parse as a raw value, which is JSONObject.NULL for a JSON null.
            items[i] = parse.apply(array.opt(i));
        }
        return items;
    }
}
