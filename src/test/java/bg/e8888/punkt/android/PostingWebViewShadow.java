/*
 * Replaces WebView.postUrl with a recorder, so tests can read the last posted URL and body;
 * nothing is loaded.
 */
package bg.e8888.punkt.android;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow with postUrl recorded (robolectric.properties names it).
 */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String postedUrl;
    public byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Each call overwrites the previous pair.
        postedUrl = url;
        postedData = postData;
    }
}
