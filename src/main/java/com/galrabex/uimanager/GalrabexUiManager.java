/*
 * Entry point of the payment panel. The constructor points the shared ApiController at the payment
 * server and builds a form builder with default customizers, and start makes the first request.
 * The reply's UI goes to the form builder, which draws it into the parent view. A bad request
 * shows a message dialog, and communication or 5xx errors reach the caller's IUiManagerCallback.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Starts a payment in a panel: draws the payment server's replies into the parent view and tells
 * the callback how the payment ends.
 */
public class GalrabexUiManager {
    private final Context mContext;
    private final IUiManagerCallback mCallback;
    private final UiMessageDialogCustomizer mMessageDialogCustomizer = new UiMessageDialogCustomizer();
    private final GalrabexUiFormBuilder mFormBuilder;

    /**
     * @param apiUrl       the payment server's URL, which relative URLs are resolved against
     * @param languageCode the language of the panel's texts
     */
    public GalrabexUiManager(Context context, ViewGroup parent, IUiManagerCallback callback,
                             String apiUrl, String languageCode) {
        mContext = context;
        mCallback = callback;
        // The base URL and request queue live in the shared ApiController, so the latest manager's
        // apiUrl applies to every later request; setContext takes effect only the first time.
        ApiController.getInstance().setBaseUrl(apiUrl);
        ApiController.getInstance().setContext(context);
        mFormBuilder = new GalrabexUiFormBuilder(context, parent, callback, new UiCustomizer(),
                new UiAccountsPopupCustomizer(), mMessageDialogCustomizer,
                new UiMessageEndDialogCustomizer(), languageCode);
    }

    /**
     * Posts with no body to the URL and draws the reply.
     */
    public void start(String url) {
        // A relative url is resolved against apiUrl, and an absolute one is posted as it is.
        ApiController.getInstance().postNoData(ApiController.getInstance().getAbsoluteUrl(url),
                new IApiResponse<UiResponseDTO>() {
                    @Override
                    public void onSuccess(UiResponseDTO data) {
                        // A reply with no ui part is ignored: nothing is drawn and nothing is
                        // reported.
                        if (data != null && data.getUi() != null) {
                            mFormBuilder.createUiForm(data);
                        }
                    }

                    @Override
                    public void onBadRequest(ApiError error) {
                        // Bad requests stay inside the panel as a dialog and never reach the
                        // callback.
                        Utils.showErrorMessage(mContext, error.getMessage(), mMessageDialogCustomizer);
                    }

                    @Override
                    public void onCommunicationError(Throwable error) {
                        // The callback may be null, and the error is then dropped.
                        if (mCallback != null) {
                            mCallback.onCommunicationError(error);
                        }
                    }

                    @Override
                    public void onInternalServerError() {
                        if (mCallback != null) {
                            mCallback.onError();
                        }
                    }
                });
    }
}
