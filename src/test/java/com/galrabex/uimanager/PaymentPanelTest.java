/*
 * Exercises the payment panel end to end under Robolectric: the manager fetches replies from the
 * local TestServer and the form builder draws them into a LinearLayout set as the activity's
 * content. The test class is itself the IUiManagerCallback and turns every callback into a string
 * in events, so assertions can check both the drawn views and the callbacks. Timing rests on two
 * clocks: idle advances the paused main looper for delays and reposts, while TestServer.waitFor
 * and Thread.sleep give the real background HTTP calls time to reach the server.
 */
package com.galrabex.uimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentPanelTest implements IUiManagerCallback {
    private static final String API = "https://developer.irispay.bg/";
    /**
     * Three banks, two in Bulgaria and one in Romania, each with its own bank path.
     */
    private static final String BANKS = "{'ui':{'list':["
            + "{'name':'First','country':'Bulgaria','countryCode':'bulgaria','action':{'url':'/bank/aaa'}},"
            + "{'name':'Second','country':'Bulgaria','countryCode':'bulgaria','action':{'url':'/bank/bbb'}},"
            + "{'name':'Third','country':'Romania','countryCode':'romania','action':{'url':'/bank/ccc'}}]}}";
    /**
     * A form whose action uses text/event-stream, which makes the builder post its action again
     * every two seconds until another reply comes.
     */
    private static final String EVENT_STREAM =
            "{'ui':{'form':{'action':{'url':'/wait','contentType':'text/event-stream'}}}}";
    /**
     * The event-stream form with a bank page: startUrl is opened for the user and endUrl marks the
     * return.
     */
    private static final String BANK_PAGE = "{'ui':{'form':{'action':{'url':'/wait',"
            + "'contentType':'text/event-stream',"
            + "'startUrl':'https://bank.example/login','endUrl':'https://bank.example/done'}}}}";

    /**
     * Callback results in arrival order, e.g. success:paid or timeout.
     */
    private final List<String> events = new ArrayList<>();
    private AppCompatActivity activity;
    private LinearLayout panel;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Every test gets the bank page for /wait, so a repost from BANK_PAGE draws the same page
        // again.
        reply("/wait", 200, BANK_PAGE);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        panel = new LinearLayout(activity);
        // The panel is the content view, so its visibility and children can be checked.
        activity.setContentView(panel);
    }

    private static String json(String quoted) {
        // Lets test JSON be written with single quotes; no text in this class holds a real
        // apostrophe.
        return quoted.replace('\'', '"');
    }

    private static void reply(String path, int status, String quoted) {
        // replies maps a path to a status and body pair.
        TestServer.replies.put(path, new Object[]{status, json(quoted)});
    }

    /** Starts the panel as the app does, on the reply to /start, and waits until it is drawn. */
    private void start(String quoted) throws Exception {
        reply("/start", 200, quoted);
        new GalrabexUiManager(activity, panel, this, API, "bg").start("start");
        // Returns once anything is drawn or a callback has fired, because some replies end in a
        // callback without any views.
        TestServer.waitFor(() -> panel.getChildCount() > 0 || !events.isEmpty());
    }

    /** A form builder made directly, for the constructors the manager does not use. */
    private GalrabexUiFormBuilder builder() {
        new GalrabexUiManager(activity, panel, this, API, "en");
        // Nulls for the unused collaborators and en as language; each call gives a fresh builder
        // on the same panel.
        return new GalrabexUiFormBuilder(activity, panel, this, null, null, null, null, "en");
    }

    private static UiResponseDTO response(String quoted) throws Exception {
        return new UiResponseDTO(new JSONObject(json(quoted)));
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock and runs the delayed tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The posts to a path; a path of its own keeps out those that earlier tests left under way. */
    private static long posts(String path) {
        // The trailing space makes the match exact: /bank does not count a post to /bank/aaa.
        return TestServer.requests.stream().filter(request -> request.startsWith(path + " ")).count();
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // RecyclerView rows are not walked, so texts leaves out bank names and shownBanks reads
        // them instead.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(panel, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(AlertDialog dialog) {
        // Title and message joined by a bar; an empty title gives a leading bar.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    private static List<String> shownBanks(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void bankListShowsTheCountrysBanksAndTheDropdownFilters() throws Exception {
        start(BANKS);
        RecyclerView list = all(panel, RecyclerView.class).get(0);
        Spinner countries = all(panel, Spinner.class).get(0);

        // Only the first country's banks are listed, while the dropdown offers each country once.
        assertEquals(Arrays.asList("First", "Second"), shownBanks(list));
        assertEquals("Bulgaria", countries.getItemAtPosition(0).toString());
        assertEquals("Romania", countries.getItemAtPosition(1).toString());
        countries.setSelection(1);
        // Lets the selection callback run and the list redraw before the rows are read.
        idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Third"), shownBanks(list));
    }

    @Test
    public void dropdownOnlyForTwoCountriesAndOneBankOpensAtOnce() throws Exception {
        start("{'ui':{'list':[{'name':'First','country':'Bulgaria','countryCode':'bulgaria','action':{'url':'/bank/aaa'}},"
                + "{'name':'Second','country':'Bulgaria','countryCode':'bulgaria','action':{'url':'/bank/bbb'}}]}}");
        // With every bank in one country there is no country dropdown.
        assertTrue(all(panel, Spinner.class).isEmpty());

        // Clears earlier requests so the check below sees only the single-bank start, which posts
        // to that bank without a tap.
        TestServer.requests.clear();
        start("{'ui':{'list':[{'name':'Only','countryCode':'bulgaria','action':{'url':'/bank/only'}}]}}");
        TestServer.waitFor(() -> TestServer.requests.contains("/bank/only "));
    }

    @Test
    public void bankHashesKeepOnlyMatchingBanks() throws Exception {
        new GalrabexUiManager(activity, panel, this, API, "en");
        new GalrabexUiFormBuilder(activity, panel, this, null, null, null, null, "en",
                Arrays.asList("ccc", "bbb")).createUiForm(response(BANKS.replace("romania", "bulgaria")));
        // A zero idle runs the tasks already due, so the list lays out its rows.
        idle(Duration.ZERO);

        assertEquals(Arrays.asList("Third", "Second"), shownBanks(all(panel, RecyclerView.class).get(0)));
    }

    @Test
    public void tappingABankPostsWithoutBodyAndDrawsTheReply() throws Exception {
        reply("/bank/bbb", 200, "{'ui':{'form':{'labels':[{'name':'info','lbl':'Log in to your bank'}]}}}");
        start(BANKS);
        // Taps the second row; its bank path is posted with an empty body and the labels reply
        // replaces the list.
        all(panel, RecyclerView.class).get(0).getChildAt(1).performClick();

        TestServer.waitFor(() -> texts().contains("Log in to your bank"));
        assertTrue(TestServer.requests.contains("/bank/bbb "));
    }

    @Test
    public void formChecksItsControlsPostsTheListedInputsAndShowsA400() throws Exception {
        // amount is required and empty, token is hidden, iban is an accounts chooser, and note is
        // not named in the action's input list.
        start("{'header':{'title':'My Bank'},'ui':{'form':{"
                + "'inputs':[{'name':'amount','label':'Amount','type':'text','value':'','required':true},"
                + "{'name':'token','type':'hidden','value':'abc'},"
                + "{'name':'iban','type':'accounts','accounts':['BG11','BG22']},"
                + "{'name':'note','type':'text','value':'not sent'}],"
                + "'action':{'url':'/submit','inputs':['amount','token','iban']},"
                + "'actionTrigger':{'label':'Pay'}}}}");
        assertTrue(texts().containsAll(Arrays.asList("My Bank", "Amount")));
        List<Button> buttons = all(panel, Button.class);
        // Button order follows the form: the accounts chooser, then the action trigger labelled
        // Pay.
        Button accounts = buttons.get(0);
        Button pay = buttons.get(1);

        pay.performClick();
        // An empty required field stops the submit and shows the default invalid-data texts.
        assertEquals("Invalid data|Please fill in all fields correctly.", dialogText(dialog()));
        assertEquals(0, posts("/submit"));

        all(panel, EditText.class).get(0).setText("10");
        accounts.performClick();
        // Picks the second account from the chooser dialog, which the button then shows.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("BG22", accounts.getText().toString());
        reply("/submit", 400, "{'message':'Amount too high'}");
        pay.performClick();
        // The button stays disabled while the post is under way and is enabled again once its
        // reply is handled.
        assertFalse(pay.isEnabled());

        TestServer.waitFor(pay::isEnabled);
        // Only the inputs listed in action.inputs are posted, in that order, each as a name and
        // value object; note is left out.
        assertTrue(TestServer.requests.contains(json("/submit [{'name':'amount','value':'10'},"
                + "{'name':'token','value':'abc'},{'name':'iban','value':'BG22'}]")));
        // A 400 reply shows its message field with no title.
        assertEquals("|Amount too high", dialogText(dialog()));
    }

    @Test
    public void defaultIbanIsChosenAndAHeaderWithoutTitleShowsNone() throws Exception {
        new GalrabexUiManager(activity, panel, this, API, "en");
        // This constructor takes BG22 as the default account, so the chooser starts on it.
        new GalrabexUiFormBuilder(activity, panel, this, null, null, null, null, "BG22", "en")
                .createUiForm(response("{'header':{'logo':'https://developer.irispay.bg/logo.png'},'ui':{'form':{'inputs':"
                        + "[{'name':'iban','type':'accounts','accounts':['BG11','BG22']}]}}}"));

        assertEquals("BG22", all(panel, Button.class).get(0).getText().toString());
        // A header with only a logo adds no text views.
        assertEquals(Arrays.asList("BG22"), texts());
    }

    @Test
    public void serverErrorAndNoConnectionGoToTheCallback() throws Exception {
        TestServer.replies.put("/start", new Object[]{503, "{}"});
        GalrabexUiManager manager = new GalrabexUiManager(activity, panel, this, API, "en");
        manager.start("start");
        // Port 1 refuses the connection and gives a communication error, while the 503 gives
        // onError; the two may arrive in either order.
        manager.start("https://127.0.0.1:1/start");

        TestServer.waitFor(() -> events.size() == 2);
        assertTrue(events.contains("error"));
        assertTrue(events.contains("communicationError"));
    }

    @Test
    public void eventStreamRepostsEveryTwoSecondsUntilAnotherReply() throws Exception {
        String stream = EVENT_STREAM.replace("/wait", "/stream");
        reply("/start", 200, stream);
        reply("/stream", 200, stream);
        new GalrabexUiManager(activity, panel, this, API, "en").start("start");
        // Each round advances two seconds of looper time and then checks the server, repeating
        // until two reposts have arrived.
        TestServer.waitFor(() -> {
            idle(Duration.ofSeconds(2));
            return posts("/stream") == 2;
        });
        // Reposts carry an empty input list as their body.
        assertTrue(TestServer.requests.contains("/stream []"));

        reply("/stream", 200, "{'ui':{'form':{'labels':[{'name':'info','lbl':'Confirmed'}]}}}");
        TestServer.waitFor(() -> {
            idle(Duration.ofSeconds(2));
            return texts().contains("Confirmed");
        });
        // Once the labels reply is drawn, ten more seconds of looper time and a short real wait
        // bring no further posts.
        long posts = posts("/stream");
        idle(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(posts, posts("/stream"));
    }

    @Test
    public void eventStreamTimesOutAfter600sAndStopsWhenCancelled() throws Exception {
        String stream = EVENT_STREAM.replace("/wait", "/timeout");
        reply("/timeout", 200, stream);
        GalrabexUiFormBuilder builder = builder();
        builder.createUiForm(response(stream));
        // After 599 s of looper time exactly one post has reached the server and no callback has
        // fired.
        idle(Duration.ofSeconds(599));
        TestServer.waitFor(() -> posts("/timeout") == 1);
        Thread.sleep(200);
        // Runs whatever the reply queued on the looper before checking that no timeout fired.
        idle(Duration.ZERO);
        assertTrue(events.isEmpty());

        // One more second makes 600 s since the form was created, which fires onTimeout once.
        idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("timeout"), events);
        idle(Duration.ofSeconds(10));
        Thread.sleep(200);
        idle(Duration.ofSeconds(10));
        // After the timeout no further reposts go out, even after 20 more seconds.
        assertEquals(1, posts("/timeout"));

        GalrabexUiFormBuilder cancelled = builder();
        // A builder flagged cancelled before the form is drawn posts nothing.
        cancelled.setCurrentOperationCancelled(true);
        cancelled.createUiForm(response(EVENT_STREAM.replace("/wait", "/cancelled")));
        idle(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertEquals(0, posts("/cancelled"));
    }

    @Test
    public void bankPageShowsAfterTheTextAndAsksBeforeClosing() throws Exception {
        start(BANK_PAGE);
        // A waiting text is shown before the bank page loads.
        assertTrue(texts().contains("Страницата на банката ще се покаже след малко."));

        // After two seconds the web view loads startUrl and the waiting text is removed.
        idle(Duration.ofSeconds(2));
        GalrabexWebView webView = all(panel, GalrabexWebView.class).get(0);
        assertEquals("https://bank.example/login", shadowOf(webView).getLastLoadedUrl());
        assertFalse(texts().contains("Страницата на банката ще се покаже след малко."));

        // The first image is the close control; it opens the confirmation with the leave-payment
        // texts, and OK then hides the panel.
        all(panel, ImageView.class).get(0).performClick();
        assertEquals("Leave the payment?|The payment is not finished. Do you want to close it?",
                dialogText(dialog()));
        all(dialog().getWindow().getDecorView(), Button.class).stream()
                .filter(button -> button.getText().toString().equals("OK")).findFirst().get()
                .performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void externalBankPageOpensThroughActionView() throws Exception {
        // external true opens startUrl through an ACTION_VIEW intent instead of a web view in the
        // panel.
        start(BANK_PAGE.replace("'endUrl'", "'external':true,'endUrl'"));
        Intent intent = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://bank.example/login", intent.getDataString());
    }

    @Test
    public void endUrlReportsAllDoneOnceAfter6sUnlessALastStepCame() throws Exception {
        start(BANK_PAGE);
        idle(Duration.ofSeconds(2));
        GalrabexWebView webView = all(panel, GalrabexWebView.class).get(0);
        // A page whose URL starts with endUrl, here with a query appended, counts as reaching it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://bank.example/done?ok=1", null);
        idle(Duration.ofSeconds(5));
        assertTrue(events.isEmpty());
        // success:all done screen arrives once, later than 5 s and by 15 s after the end page
        // started.
        idle(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("success:all done screen"), events);

        events.clear();
        GalrabexUiFormBuilder builder = builder();
        builder.createUiForm(response(BANK_PAGE));
        idle(Duration.ofSeconds(2));
        webView = all(panel, GalrabexWebView.class).get(0);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://bank.example/done", null);
        // A last step that comes before the delay runs out wins, so only its result is reported.
        builder.createUiForm(response("{'lastStep':true,'result':'paid','ui':{}}"));
        idle(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("success:paid"), events);
    }

    @Test
    public void lastStepShowsTheResultReportsSuccessAndHides() throws Exception {
        start("{'lastStep':true,'result':{'id':7},'ui':{'form':{'labels':["
                + "{'name':'uiPaymentIsSuccessful','lbl':'marker'},{'name':'amount','lbl':'10 BGN'}]}}}");

        // The uiPaymentIsSuccessful label selects the result table and is not shown itself; the
        // other label's text is.
        assertEquals(1, all(panel, GalrabexPaymentResultTable.class).size());
        assertEquals(Arrays.asList("10 BGN"), texts());
        // The result object is passed on as its JSON text.
        assertEquals(Arrays.asList("success:{\"id\":7}"), events);
        // Three seconds later the panel is hidden.
        idle(Duration.ofSeconds(3));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void lastStepStopsQueuedReposts() throws Exception {
        GalrabexUiFormBuilder builder = builder();
        builder.createUiForm(response(EVENT_STREAM.replace("/wait", "/last")));
        // The last step comes before the first delayed repost, which is then never sent.
        builder.createUiForm(response("{'lastStep':true,'result':'paid','ui':{}}"));
        idle(Duration.ofSeconds(5));
        Thread.sleep(200);

        assertEquals(0, posts("/last"));
    }

    @Test
    public void consentIsReportedUnlessNullAndCloseWindowHidesThePanel() throws Exception {
        GalrabexUiFormBuilder builder = builder();
        builder.createUiForm(response(EVENT_STREAM.replace("{'ui'",
                "{'consent':{'scope':'accounts'},'closeWindow':true,'ui'")));
        // The consent object goes to onPaymentConsent as JSON text, and closeWindow hides the
        // panel at once.
        assertEquals(Arrays.asList("consent:{\"scope\":\"accounts\"}"), events);
        assertEquals(View.GONE, panel.getVisibility());

        builder.createUiForm(response("{'consent':null,'ui':{}}"));
        // A JSON null consent is not reported.
        assertEquals(1, events.size());
    }

    @Test
    public void showWebViewOpensTheUrl() {
        // showWebView adds a web view to the panel and loads the given URL in it.
        builder().showWebView("https://bank.example/direct");

        ShadowWebView webView = shadowOf(all(panel, GalrabexWebView.class).get(0));
        assertEquals("https://bank.example/direct", webView.getLastLoadedUrl());
    }

    @Override
    public void onSuccess(String result) {
        // Each callback records a prefixed string, so tests can assert on the kind and the payload
        // together.
        events.add("success:" + result);
    }

    @Override
    public void onPaymentConsent(String consent) {
        events.add("consent:" + consent);
    }

    @Override
    public void onTimeout() {
        events.add("timeout");
    }

    @Override
    public void onError() {
        events.add("error");
    }

    @Override
    public void onCommunicationError(Throwable error) {
        events.add("communicationError");
    }
}
