/*
 * Keeps one Volley request queue for the whole process and posts JSON to the payment server,
 * turning each reply into a UiResponseDTO or into one of the IApiResponse error calls. setContext
 * must run before any post, because the queue is made there; GalrabexUiManager calls it in its
 * constructor along with setBaseUrl. Relative URLs are resolved against the base URL with
 * java.net.URI.
 */
package com.galrabex.uimanager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Posts to the payment server over Volley and parses its replies into {@link UiResponseDTO}.
 */
class ApiController {
    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static ApiController instance;

    private RequestQueue mRequestQueue;
    /**
     * Empty until setBaseUrl is called; resolving against an empty base leaves a relative URL
     * relative.
     */
    private String mBaseUrl = "";

    static synchronized ApiController getInstance() {
        if (instance == null) {
            instance = new ApiController();
        }
        return instance;
    }

    void setContext(Context context) {
        // The queue is made once, from the application context; later contexts are ignored.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * An absolute URL stays as it is; any other is resolved against the base URL.
     */
    String getAbsoluteUrl(String url) {
        // For example, a base ending in /api/ with "pay" gives .../api/pay, while /api without the
        // slash gives .../pay; a malformed base makes URI.create throw IllegalArgumentException.
        return URI.create(mBaseUrl).resolve(url).toString();
    }

    void postNoData(String url, IApiResponse<UiResponseDTO> callback) {
        // Sends an empty body that is still labelled as JSON.
        post(url, "", callback);
    }

    /**
     * Posts the inputs as a JSON array of {"name", "value"} objects.
     */
    void postUiInputRequestDTOs(String url, UiInputRequestDTO[] inputs,
                                IApiResponse<UiResponseDTO> callback) {
        JSONArray body = new JSONArray();
        try {
            for (UiInputRequestDTO input : inputs) {
                // Builds one object per input, in array order; a JSON error is reported as a
                // communication error and nothing is sent.
                body.put(new JSONObject().put("name", input.getName()).put("value", input.getValue()));
            }
        } catch (JSONException e) {
            callback.onCommunicationError(e);
            return;
        }
        post(url, body.toString(), callback);
    }

    /**
     * A 2xx reply goes to onSuccess, 5xx to onInternalServerError, any other status to
     * onBadRequest, and no reply at all to onCommunicationError.
     */
    private void post(String url, String body, IApiResponse<UiResponseDTO> callback) {
        mRequestQueue.add(new StringRequest(Request.Method.POST, url, response -> {
            try {
                // A 2xx body that is not a JSON object is reported as a communication error rather
                // than as a success.
                callback.onSuccess(new UiResponseDTO(new JSONObject(response)));
            } catch (JSONException e) {
                callback.onCommunicationError(e);
            }
        }, error -> {
            // Timeouts and failed connections carry no networkResponse.
            if (error.networkResponse == null) {
                callback.onCommunicationError(error);
            } else if (error.networkResponse.statusCode >= 500) {
                callback.onInternalServerError();
            } else {
                // The raw error body is decoded as UTF-8 and passed to ApiError, which picks the
                // message out of it.
                callback.onBadRequest(new ApiError(
                        new String(error.networkResponse.data, StandardCharsets.UTF_8)));
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The body captured from the post argument is what Volley sends.
                return body.getBytes(StandardCharsets.UTF_8);
            }
        });
    }
}
