/*
 * Events from a payment panel to its host; GalrabexUiManager calls onError for 5xx replies and
 * onCommunicationError when no reply arrives.
 */
package com.galrabex.uimanager;

/**
 * Receives the events of a payment started with {@link GalrabexUiManager}.
 */
public interface IUiManagerCallback {
    void onSuccess(String result);

    void onPaymentConsent(String consent);

    void onTimeout();

    void onError();

    void onCommunicationError(Throwable error);
}
