/*
 * Loads the bank's page for an action in a WebView with JavaScript and DOM storage on, and checks
 * every page load against the action's end URL. The listener must be set before load, since no end
 * URL is detected while it is null. Matching is by prefix, and the listener hears both when such a
 * page starts and when it finishes.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the bank's page from the action's start URL. A page under the action's non-empty end URL
 * calls onEndUrlReach when it starts and onAllDoneReached when it has finished.
 */
class GalrabexWebView extends WebView {
    private final UiAction mAction;
    private IEndUrlReachedListener mListener;

    GalrabexWebView(Context context, UiAction action) {
        super(context);
        mAction = action;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Redirects can start and finish several pages, so the listener may be called more
                // than once.
                if (isEndUrl(url)) {
                    mListener.onEndUrlReach();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isEndUrl(url)) {
                    mListener.onAllDoneReached();
                }
            }
        });
    }

    private boolean isEndUrl(String url) {
        // For example, an end URL of .../done matches .../done?status=ok but not .../don; the
        // empty check matters because every URL starts with an empty prefix.
        return mListener != null && mAction.getEndUrl() != null && !mAction.getEndUrl().isEmpty()
                && url.startsWith(mAction.getEndUrl());
    }

    void setEndUrlReachedListener(IEndUrlReachedListener listener) {
        mListener = listener;
    }

    void load() {
        loadUrl(mAction.getStartUrl());
    }
}
