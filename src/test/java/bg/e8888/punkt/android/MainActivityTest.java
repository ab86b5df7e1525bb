/*
 * Drives MainActivity, its push service, the package-update broadcast and the install activity
 * under Robolectric, against a local TestServer that answers paths from a replies map and records
 * each request as path, space and body. Tests read what the activity sent through the
 * PostingWebViewShadow fields and through the object registered as the Android JavaScript bridge,
 * and they use Robolectric shadows to inspect notifications, started intents and installer
 * sessions. MainActivity.mWebView is static, so the helpers always read the web view of the latest
 * launch.
 */
package bg.e8888.punkt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrabex.uimanager.TestServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before each test, because launches, downloads and bridge calls below all reach
        // it.
        TestServer.start();
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through its startup, so by return it has posted its device
        // data.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The device data that the last MainActivity started posted to the server URL. */
    private static JSONObject posted() throws Exception {
        PostingWebViewShadow webView = Shadow.extract(MainActivity.mWebView);
        // Fails unless the post went to the build's server URL.
        assertEquals(BuildConfig.SERVER_URL, webView.postedUrl);
        return new JSONObject(new String(webView.postedData, StandardCharsets.UTF_8));
    }

    private static MainActivity bridge() {
        PostingWebViewShadow webView = Shadow.extract(MainActivity.mWebView);
        // The object registered under the name Android is the activity itself, so bridge methods
        // can be called on it directly.
        return (MainActivity) webView.getJavascriptInterface("Android");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startPostsDeviceDataAndRegistersWithGlobalState() throws Exception {
        MainActivity activity = launch(null).get();
        JSONObject data = posted();

        assertEquals("1.0.2", data.getString("app_version"));
        // A first start carries no saved long token.
        assertFalse(data.has("longToken"));
        assertTrue(MainActivity.mWebView.getSettings().getJavaScriptEnabled());
        // The activity's globalState must be the same singleton that GlobalState.getInstance
        // returns.
        assertSame(activity.globalState, GlobalState.getInstance());
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() throws Exception {
        launch(null);
        String first = posted().getString("unique_device_id");
        // Lets queued main-looper work from the first launch run before the second launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The generated ID is 128 characters, and the second launch must reuse it rather than make
        // a new one.
        assertEquals(128, first.length());
        launch(null);
        assertEquals(first, posted().getString("unique_device_id"));
    }

    @Test
    public void withoutNetworkNoConnectionShowsAndTryAgainStartsMainActivity() {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = launch(null).get();

        // Offline, MainActivity finishes and hands over to NoConnectionActivity, whose try-again
        // button starts MainActivity again and then finishes itself.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());

        NoConnectionActivity noConnection =
                Robolectric.buildActivity(NoConnectionActivity.class, next).setup().get();
        noConnection.findViewById(R.id.button_try_again).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(noConnection).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noConnection.isFinishing());
    }

    private static RemoteMessage message(boolean withNotification, String page) {
        Bundle bundle = new Bundle();
        // push_params carries the URL that a tapped notification should post as wantURL.
        bundle.putString("push_params", "{\"url\":\"https://app-server.example/" + page + "\"}");
        if (withNotification) {
            // The gcm.n keys give the RemoteMessage a notification part with this title and body;
            // leaving them out makes a data-only message.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Offer");
            bundle.putString("gcm.n.body", "A new offer");
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessageNotifiesAndItsUrlIsSentOnce() throws Exception {
        MessagingServices service = Robolectric.buildService(MessagingServices.class).create().get();
        service.onMessageReceived(message(true, "news"));
        service.onMessageReceived(message(true, "offers"));
        // Both messages end up as the notification with ID 0, so the second replaces the first and
        // the tap below carries the offers URL.
        Notification notification = shadowOf(notifications()).getNotification(0);

        assertEquals("Offer", shadowOf(notification).getContentTitle());
        assertEquals("A new offer", shadowOf(notification).getContentText());
        assertEquals("channel01", notification.getChannelId());

        // The saved intent is what the pending intent would fire on a tap, so launching with it
        // acts like opening the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        launch(tap);
        assertEquals("https://app-server.example/offers", posted().getString("wantURL"));
        assertTrue(GlobalState.getInstance().isFromNotification());

        // A plain relaunch must not repeat the URL, so wantURL is sent only once per tap.
        launch(null);
        assertFalse(posted().has("wantURL"));
    }

    @Test
    public void dataOnlyPushPostsNoNotification() {
        Robolectric.buildService(MessagingServices.class).create().get()
                .onMessageReceived(message(false, "offers"));

        // Without a notification part nothing is posted at all.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void tokenSavedThroughBridgeIsSentAsLongToken() throws Exception {
        launch(null);
        // The token saved through the bridge is kept, so the next launch posts it as longToken.
        bridge().saveLongToken("token-1");

        launch(null);
        assertEquals("token-1", posted().getString("longToken"));
    }

    @Test
    public void packageReplacedPostsNotification8888OpeningMainActivity() {
        // SDK_INT is forced through reflection to check the notification under the test's own
        // level and under 30, and it is restored in finally so later tests see the real value.
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int version : new int[]{sdk, 30}) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
                app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
                // Idling delivers the broadcast, so its receiver has posted before the lookup.
                shadowOf(Looper.getMainLooper()).idle();
                Notification notification = shadowOf(notifications()).getNotification(8888);

                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
                assertTrue(tap.getBooleanExtra("isUpdated", false));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void updateDownloadsTheApkAndInstallsIt() throws Exception {
        byte[] apk = {1, 2, 3, 4};
        // TestServer serves these four bytes with status 200 for the APK path.
        TestServer.replies.put("/app.apk", new Object[]{200, apk});
        launch(null);
        bridge().updateApp("https://app-server.example/app.apk");

        // A one-element array lets the lambda record the intent, because captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        TestServer.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only an intent carrying the APK path extra counts; each poll takes one started
            // activity off the queue and skips any other kind.
            if (next != null && next.hasExtra(InstallApkSessionApi.EXTRA_APK_PATH)) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent install = started[0];
        String path = install.getStringExtra(InstallApkSessionApi.EXTRA_APK_PATH);
        // The download must land in the app's external Download folder with the served bytes
        // unchanged.
        assertTrue(path.startsWith(app.getExternalFilesDir("Download").getPath()));
        assertEquals(new String(apk), new String(Files.readAllBytes(new File(path).toPath())));
        // Idling runs the JavaScript queued for the web view; its last script must include
        // progress 85.
        shadowOf(Looper.getMainLooper()).idle();
        PostingWebViewShadow webView = Shadow.extract(MainActivity.mWebView);
        assertTrue(webView.getLastEvaluatedJavascript().contains("progress: 85"));

        ActivityController<InstallApkSessionApi> installer =
                Robolectric.buildActivity(InstallApkSessionApi.class, install).setup();
        PackageInstaller packageInstaller = app.getPackageManager().getPackageInstaller();
        // Starting InstallApkSessionApi with the download intent opens exactly one installer
        // session.
        assertEquals(1, packageInstaller.getAllSessions().size());

        // The installer reports through the status receiver that the session was committed with.
        PackageInstaller.Session session =
                packageInstaller.openSession(packageInstaller.getAllSessions().get(0).getSessionId());
        // The shadow's private statusReceiver field holds that receiver.
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION with a CONFIRM_INSTALL intent asks the app to let the user confirm
        // the install.
        status.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        // The status intent reaches the installer through newIntent, and the installer must start
        // the confirm intent it carried.
        installer.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(confirm.getAction(),
                shadowOf(installer.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void paymentShowsBanksAndRecordsTheDeposit() throws Exception {
        // Two banks in one country give two list rows; the second bank's path answers with a last
        // step whose result is {"id":7}.
        TestServer.replies.put("/pay", new Object[]{200, "{\"ui\":{\"list\":["
                + "{\"name\":\"First\",\"countryCode\":\"bulgaria\",\"action\":{\"url\":\"/bank/1\"}},"
                + "{\"name\":\"Second\",\"countryCode\":\"bulgaria\",\"action\":{\"url\":\"/bank/2\"}}]}}"});
        TestServer.replies.put("/bank/2", new Object[]{200, "{\"lastStep\":true,\"result\":{\"id\":7},\"ui\":{}}"});
        TestServer.replies.put("/api/user/finance/deposit/icard/wallet/", new Object[]{200, "{}"});
        MainActivity activity = launch(null).get();
        bridge().startPayment("pay");
        View panel = activity.findViewById(R.id.payment_panel);

        // Waits until the RecyclerView inside the payment panel exists and has laid out both
        // banks.
        TestServer.waitFor(() -> find(panel) != null && find(panel).getChildCount() == 2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView second = (TextView) find(panel).getChildAt(1);
        assertEquals("Second", second.getText().toString());
        // Tapping Second posts to /bank/2, and its last-step reply leads to the deposit post
        // checked below.
        second.performClick();

        TestServer.waitFor(() -> TestServer.requests.stream().anyMatch(r -> r.startsWith("/api/")));
        // The deposit body holds the result as a JSON string, so its quotes are escaped inside the
        // outer object.
        assertTrue(TestServer.requests.contains(
                "/api/user/finance/deposit/icard/wallet/ {\"result\":\"{\\\"id\\\":7}\"}"));
    }

    private static RecyclerView find(View view) {
        // Depth-first search that returns the first RecyclerView found, or null when the tree
        // holds none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
