/*
 * Starts MainActivity under Robolectric as a quick manual check and prints what it shows: the
 * class of the web view, whether JavaScript is on, the class behind the Android bridge, and the
 * URL and body that the custom shadow caught from postUrl instead of loading them.
 */
package bg.e8888.punkt.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;

/**
 * The app's start: launches MainActivity, Robolectric being its host, and prints what it shows
 * and sends. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PostingWebViewShadow webView = Shadow.extract(MainActivity.mWebView);
        System.out.println("Shows: " + activity.findViewById(R.id.webview).getClass().getSimpleName()
                + ", JavaScript on: " + MainActivity.mWebView.getSettings().getJavaScriptEnabled()
                + ", bridge: " + webView.getJavascriptInterface("Android").getClass().getSimpleName());
        System.out.println("Server URL: " + webView.postedUrl);
        // The posted bytes are decoded as UTF-8 text.
        System.out.println("Device data: " + new String(webView.postedData, StandardCharsets.UTF_8));
    }
}
