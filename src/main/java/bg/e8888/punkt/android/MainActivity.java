/*
 * Hosts the web app in a WebView and lets its pages call native code through the "Android" bridge.
 * onCreate checks for a network, builds the WebView and posts the device data to the server. At
 * launch, and on each new intent, a push message's url is stored as wantURL before that post.
 * Bridge methods run on a WebView thread, so updateApp moves its download to a worker thread and
 * startPayment moves its view work to the UI thread. The payment panel reports back through the
 * IUiManagerCallback methods, and only onSuccess does more than log.
 */
package bg.e8888.punkt.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galrabex.uimanager.GalrabexUiManager;
import com.galrabex.uimanager.IUiManagerCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * The web app: a WebView on the app's server with the "Android" JavaScript bridge, and the
 * payment panel that the bridge starts.
 */
public class MainActivity extends AppCompatActivity implements IUiManagerCallback {
    private static final String TAG = "MainActivity";

    /**
     * Static and public, and set on each onCreate; it stays null when onCreate ends early for lack
     * of a network.
     */
    public static WebView mWebView;

    /**
     * Holds the application context rather than the activity, and is null until the first
     * onCreate.
     */
    private static Context appContext;

    GlobalState globalState = new GlobalState();

    private SharedPreferences spr;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        GlobalState.setMainActivity(this);
        // Preferences are private to the app and named by its application ID; they hold wantURL
        // and longToken and are handed to ApiServices.
        spr = getSharedPreferences(BuildConfig.APPLICATION_ID, MODE_PRIVATE);

        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network, or one that is not connected, the activity hands over to
        // NoConnectionActivity and finishes before any view is built.
        if (network == null || !network.isConnected()) {
            startActivity(new Intent(this, NoConnectionActivity.class));
            finish();
            return;
        }

        // Notification permission is asked at runtime only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }

        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Exposes this activity to page scripts as window.Android; only the methods marked
        // @JavascriptInterface can be called from them.
        mWebView.addJavascriptInterface(this, "Android");

        // The push url must be stored before loadWebApp, so that the device data built there can
        // carry it.
        handlePushParams(getIntent());
        loadWebApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads only when the new intent came from a push message; other intents leave the page
        // as it is.
        if (handlePushParams(intent)) {
            loadWebApp();
        }
    }

    /**
     * Posts the device data to the app's server.
     */
    private void loadWebApp() {
        // The device data is built from the stored preferences and sent as a UTF-8 JSON POST body,
        // so the server gets it with the first page load.
        JSONObject data = new ApiServices(spr).generateData(this);
        mWebView.postUrl(BuildConfig.SERVER_URL, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the url of a tapped push message as wantURL, which the device data then sends once.
     */
    private boolean handlePushParams(Intent intent) {
        String pushParams = intent.getStringExtra("push_params");
        // Any intent with push_params returns true, even when its JSON fails to parse; a bad
        // payload is only logged and leaves wantURL unchanged.
        if (pushParams == null) {
            return false;
        }
        globalState.setFromNotification(true);
        try {
            spr.edit().putString("wantURL", ApiServices.jsonToMap(pushParams).get("url")).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Bad push_params: " + pushParams, e);
        }
        return true;
    }

    /**
     * Downloads the APK off the main thread, then installs it.
     */
    @JavascriptInterface
    public void updateApp(String url) {
        // The download blocks, so it runs on its own thread; an empty path means no file and no
        // install.
        new Thread(() -> {
            String path = new AppDownloader().download(url);
            if (!path.isEmpty()) {
                startActivity(new Intent(this, InstallApkSessionApi.class)
                        .putExtra(InstallApkSessionApi.EXTRA_APK_PATH, path));
            }
        }).start();
    }

    @JavascriptInterface
    public void startPayment(String url) {
        // View changes must happen on the UI thread; each call builds a new GalrabexUiManager in
        // the same panel, with the "bg" language.
        runOnUiThread(() -> {
            ViewGroup paymentPanel = findViewById(R.id.payment_panel);
            paymentPanel.setVisibility(View.VISIBLE);
            new GalrabexUiManager(this, paymentPanel, this, BuildConfig.IRIS_API_URL, "bg")
                    .start(url);
        });
    }

    @JavascriptInterface
    public void saveLongToken(String token) {
        // apply writes asynchronously, so the token may not yet be on disk when this call returns.
        spr.edit().putString("longToken", token).apply();
    }

    /**
     * Records the deposit of a successful payment.
     */
    @Override
    public void onSuccess(String result) {
        try {
            // The result string is wrapped as {"result": ...} before ApiServices sends it; JSON
            // and encoding failures are only logged, and the payment then goes unrecorded.
            new ApiServices(spr).sendPayment(new JSONObject().put("result", result), this);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "Payment not recorded", e);
        }
    }

    @Override
    public void onPaymentConsent(String consent) {
        Log.d(TAG, "Payment consent: " + consent);
    }

    @Override
    public void onTimeout() {
        Log.d(TAG, "Payment timed out");
    }

    @Override
    public void onError() {
        Log.d(TAG, "Payment server error");
    }

    @Override
    public void onCommunicationError(Throwable error) {
        Log.d(TAG, "Payment server not reached", error);
    }
}
