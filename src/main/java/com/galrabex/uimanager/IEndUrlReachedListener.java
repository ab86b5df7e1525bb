/*
 * A two-step end signal from GalrabexWebView: first when an end-URL page starts loading, then when
 * it finishes.
 */
package com.galrabex.uimanager;

/**
 * Told by {@link GalrabexWebView} when the bank's page reaches the end URL.
 */
interface IEndUrlReachedListener {
    void onEndUrlReach();

    void onAllDoneReached();
}
