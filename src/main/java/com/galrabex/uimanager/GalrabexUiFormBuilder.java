/*
 * Turns each server UiResponseDTO into the screen shown inside a parent ViewGroup, and feeds the
 * server's replies back into the same method so the payment flow is redrawn step by step.
 * createUiForm picks one path per response: a result table and success report on the last step, a
 * bank list with an optional country filter, an embedded or external web page, an event-stream
 * repost loop, or an input form whose action button posts the entered values. mFormControls is
 * rebuilt from every non-final response and later read by validation and getFormData, so the order
 * is always draw first, then validate and post. A 600-second timer limits event-stream polling
 * through the isTimeout and isTimerStarted flags. A 6-second timer reports success when the web
 * page reaches its end URL but no last-step response arrives. Texts come from a localized
 * Resources object that setLocale builds.
 */
package com.galrabex.uimanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class for building a UI form. Creates the UI for a response holding a form.
 */
class GalrabexUiFormBuilder {

    /**
     * Milliseconds the "browser will be displayed" notice stays before showWebViewDelayed replaces
     * it with the embedded web view.
     */
    private final int DELAY_SHOW_WEB_BROWSER = 2000; //miliseconds

    /**
     * Milliseconds postFormDataDelayed waits before each event-stream repost, so a pending step is
     * polled about every two seconds instead of in a tight loop.
     */
    private final int DELAY_REPOST_ACTION = 2000; //miliseconds

    /**
     * Limit on event-stream polling. The timer uses this value as both its length and its tick
     * interval, so only onFinish matters, after 600 × 1000 = 600000 ms.
     */
    private final int TIMEOUT_SECONDS_EVENT_STREAM = 600; //seconds

    /**
     * Once the web view reports its end URL, a last-step response must arrive within this many
     * seconds; otherwise allDoneTimeOut reports success itself.
     */
    private final int TIMEOUT_SECONDS_ALL_DONE_PAGE = 6; //seconds

    /**
     * Action content type that makes createUiForm repost automatically instead of drawing a form;
     * it is compared ignoring case.
     */
    private final String CONTENT_TYPE_EVENT_STREAM = "text/event-stream";

    /**
     * Receives consent, success, timeout and error events. Every use checks it for null, so a null
     * callback only silences those events.
     */
    private IUiManagerCallback mCallback;

    private Context mContext;
    private ViewGroup mParent;
    /**
     * Vertical layout holding the current screen inside mParent. createUiForm recreates it for
     * each drawn screen, and showWebViewDelayed creates it when none exists yet.
     */
    private LinearLayout mContainer;
    /**
     * Layout shared by every container: full width and height, centered horizontally.
     */
    private LinearLayout.LayoutParams containerParams;
    /**
     * When non-empty, only banks whose action URL contains one of these hashes are listed. When
     * null or empty, the server's full list is kept.
     */
    private List<String> mUseOnlySelectedBankHashes = null;
    /**
     * Controls of the current form, keyed by input name and kept in server order. They are rebuilt
     * from every non-final response and read by isFormDataValid and getFormData.
     */
    private LinkedHashMap<String, IControl> mFormControls;

    /**
     * Set by a last-step response or by allDoneTimeOut. It blocks further posts, and it keeps
     * allDoneTimeOut from reporting success a second time. Any non-final response clears it.
     */
    private boolean isLastStepReached = false;

    private UiCustomizer mUiCustomizer;

    /**
     * Set only by the event-stream timer's onFinish and cleared by startTimeoutTimer and
     * cancelTimeoutTimer. While it is true, createUiForm neither reposts nor redraws, and
     * postFormData does nothing.
     */
    private boolean isTimeout = false;
    /**
     * Keeps the event-stream timer from being restarted by every repost response, so the 600 s
     * window counts from the first one.
     */
    private boolean isTimerStarted = false;

    /**
     * Read only by eventStreamRepost. Setting it stops new reposts from being scheduled, but a
     * post already queued in postFormDataDelayed still runs.
     */
    private boolean isCurrentOperationCancelled = false;

    private CountDownTimer mTimeoutTimer;

    private CountDownTimer mAllDonePageTimeoutTimer;

    private UiAccountsPopupCustomizer mIbanPopupCustomizer;

    private UiMessageDialogCustomizer mMessageDialogCustomizer;

    private UiMessageEndDialogCustomizer mMessageEndDialogCustomizer;

    private GalrabexCountriesDropdown spinnerCountries;

    private String paymentIBAN = "";
    /**
     * Country preselected in the bank list's dropdown. It is set only through setCountryCode, and
     * createUiForm replaces an empty value with "bulgaria" the first time a list is drawn.
     */
    private String countryCode = "";

    /**
     * Localized resources built by setLocale. getResources falls back to the context's own
     * resources while this is null.
     */
    private Resources resources;

    /**
     * Restarts the event-stream countdown at its full length. Cancelling first makes a running
     * countdown start over instead of running twice.
     */
    private void startTimeoutTimer() {
        this.isTimerStarted = true;
        this.isTimeout = false;

        mTimeoutTimer.cancel();
        mTimeoutTimer.start();
    }

    /**
     * Stops the event-stream countdown and clears both flags, so a later event-stream response can
     * open a fresh 600 s window.
     */
    private void cancelTimeoutTimer() {
        this.isTimerStarted = false;
        this.isTimeout = false;

        mTimeoutTimer.cancel();
    }

    /**
     * Constructs an instance of GalrabexUiFormBuilder class.
     * Use this to create an instance of the class.
     *
     * @param context               Current activity.
     * @param parent                Parent view for the elementary controls.
     * @param callback              {@link IUiManagerCallback} object to receive callbacks on events.
     * @param uiCustomizer          {@link UiCustomizer} instance holding the UI customization.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param ibanPopupCustomizer   {@link UiAccountsPopupCustomizer} instance holding the customization
     *                              for the popup of the accounts to be chosen.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param messageDialogCustomizer {@link UiMessageDialogCustomizer} instance holding the customization
     *                              for the alert dialog with messages.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param messageEndDialogCustomizer {@link UiMessageEndDialogCustomizer} instance holding the customization
     *                              for the alert dialog with messages for end of payment.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param paymentIBAN           String code of the default IBAN
     * @param countryCode           Language code used for the localized resources
     */
    GalrabexUiFormBuilder(Context context, ViewGroup parent,
                                IUiManagerCallback callback,
                                UiCustomizer uiCustomizer,
                                UiAccountsPopupCustomizer ibanPopupCustomizer,
                                UiMessageDialogCustomizer messageDialogCustomizer,
                                UiMessageEndDialogCustomizer messageEndDialogCustomizer,
                                String paymentIBAN,
                                String countryCode) {
        // Event-stream timer: onTick is empty, and onFinish marks the timeout and tells the
        // callback. It is built before the fields are assigned, but it only reads mCallback when
        // it finishes.
        mTimeoutTimer = new CountDownTimer(TIMEOUT_SECONDS_EVENT_STREAM * 1000,
                TIMEOUT_SECONDS_EVENT_STREAM * 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // From here on, repost and form responses are ignored. Only cancelTimeoutTimer
                // clears this flag, and it runs on a last-step response, a drawn form or the web
                // view's all-done signal.
                isTimeout = true;
                isTimerStarted = false;

                if (mCallback != null)
                    mCallback.onTimeout();
            }
        };

        // Started by the embedded web view's end-URL listener. The server then has 6 s (6000 ms)
        // to send the last step before allDoneTimeOut assumes success.
        mAllDonePageTimeoutTimer = new CountDownTimer(TIMEOUT_SECONDS_ALL_DONE_PAGE * 1000,
                TIMEOUT_SECONDS_ALL_DONE_PAGE * 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                allDoneTimeOut();
            }
        };

        this.mCallback = callback;
        this.mContext = context;
        this.mParent = parent;
        // Views left in the parent by earlier use are dropped before the first screen is drawn.
        mParent.removeAllViews();
        containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Every null customizer is replaced by a default instance, so the rest of the class uses
        // the customizer fields without null checks.
        if(uiCustomizer == null)
        {
            this.mUiCustomizer = new UiCustomizer();
        }
        else
        {
            this.mUiCustomizer = uiCustomizer;
        }

        if(ibanPopupCustomizer == null)
        {
            this.mIbanPopupCustomizer = new UiAccountsPopupCustomizer();
        }
        else
        {
            this.mIbanPopupCustomizer = ibanPopupCustomizer;
        }

        if(messageDialogCustomizer == null)
        {
            this.mMessageDialogCustomizer = new UiMessageDialogCustomizer();
        }
        else
        {
            this.mMessageDialogCustomizer = messageDialogCustomizer;
        }

        if(messageEndDialogCustomizer == null)
        {
            this.mMessageEndDialogCustomizer = new UiMessageEndDialogCustomizer();
        }
        else
        {
            this.mMessageEndDialogCustomizer = messageEndDialogCustomizer;
        }

        // Passed to ControlFactory as the default IBAN for every control that is created.
        this.paymentIBAN = paymentIBAN;
        // This country code only selects the resource locale. The bank list's dropdown uses the
        // separate countryCode field, which setCountryCode sets.
        this.setLocale(countryCode);
    }

    /**
     * Constructs an instance of GalrabexUiFormBuilder class.
     * Use this to create an instance of the class.
     *
     * @param context               Current activity.
     * @param parent                Parent view for the elementary controls.
     * @param callback              {@link IUiManagerCallback} object to receive callbacks on events.
     * @param uiCustomizer          {@link UiCustomizer} instance holding the UI customization.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param ibanPopupCustomizer   {@link UiAccountsPopupCustomizer} instance holding the customization
     *                              for the popup of the accounts to be chosen.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param messageDialogCustomizer {@link UiMessageDialogCustomizer} instance holding the customization
     *                              for the alert dialog with messages.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param messageEndDialogCustomizer {@link UiMessageEndDialogCustomizer} instance holding the customization
     *                              for the alert dialog with messages for end of payment.
     *                              Can be null - in this case the default customization will be
     *                              applied.
     * @param countryCode           Language code used for the localized resources
     * @param useOnlySelectedBankHashes Hashes of the banks that we want to show on the initial page.
     */
    GalrabexUiFormBuilder(Context context, ViewGroup parent,
                                IUiManagerCallback callback,
                                UiCustomizer uiCustomizer,
                                UiAccountsPopupCustomizer ibanPopupCustomizer,
                                UiMessageDialogCustomizer messageDialogCustomizer,
                                UiMessageEndDialogCustomizer messageEndDialogCustomizer,
                                String countryCode,
                                List<String> useOnlySelectedBankHashes
                                ) {
        // Same timer setup as the other full constructor. This variant takes a bank-hash filter
        // instead of a default IBAN, so paymentIBAN keeps its empty initial value.
        mTimeoutTimer = new CountDownTimer(TIMEOUT_SECONDS_EVENT_STREAM * 1000,
                TIMEOUT_SECONDS_EVENT_STREAM * 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                isTimeout = true;
                isTimerStarted = false;

                if (mCallback != null)
                    mCallback.onTimeout();
            }
        };

        mAllDonePageTimeoutTimer = new CountDownTimer(TIMEOUT_SECONDS_ALL_DONE_PAGE * 1000,
                TIMEOUT_SECONDS_ALL_DONE_PAGE * 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                allDoneTimeOut();
            }
        };

        this.mCallback = callback;
        this.mContext = context;
        this.mParent = parent;
        mParent.removeAllViews();
        containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;

        if(uiCustomizer == null)
        {
            this.mUiCustomizer = new UiCustomizer();
        }
        else
        {
            this.mUiCustomizer = uiCustomizer;
        }

        if(ibanPopupCustomizer == null)
        {
            this.mIbanPopupCustomizer = new UiAccountsPopupCustomizer();
        }
        else
        {
            this.mIbanPopupCustomizer = ibanPopupCustomizer;
        }

        if(messageDialogCustomizer == null)
        {
            this.mMessageDialogCustomizer = new UiMessageDialogCustomizer();
        }
        else
        {
            this.mMessageDialogCustomizer = messageDialogCustomizer;
        }

        if(messageEndDialogCustomizer == null)
        {
            this.mMessageEndDialogCustomizer = new UiMessageEndDialogCustomizer();
        }
        else
        {
            this.mMessageEndDialogCustomizer = messageEndDialogCustomizer;
        }

        // The list is stored as given and read later when a bank list response is drawn.
        this.mUseOnlySelectedBankHashes = useOnlySelectedBankHashes;
        this.setLocale(countryCode);
    }

    /**
     * Constructs an instance of GalrabexUiFormBuilder class without a default IBAN.
     *
     * @param countryCode           Language code used for the localized resources
     */
    GalrabexUiFormBuilder(Context context, ViewGroup parent,
                                IUiManagerCallback callback,
                                UiCustomizer uiCustomizer,
                                UiAccountsPopupCustomizer ibanPopupCustomizer,
                                UiMessageDialogCustomizer messageDialogCustomizer,
                                UiMessageEndDialogCustomizer messageEndDialogCustomizer,
                                String countryCode) {
        // Delegates with an empty IBAN, so controls receive "" as their default.
        this(context, parent, callback, uiCustomizer, ibanPopupCustomizer,
                messageDialogCustomizer, messageEndDialogCustomizer, "", countryCode);
    }

    public boolean isCurrentOperationCancelled() {
        return isCurrentOperationCancelled;
    }

    public void setCurrentOperationCancelled(boolean currentOperationCancelled) {
        this.isCurrentOperationCancelled = currentOperationCancelled;
    }

    /**
     * Generates a UI form based on the UiResponseDTO instance that is given.
     * There are two possible modes of operation:
     * 1) Screen with a web browser (webview) with the provided web page (UiResponseDTO.startUrl).
     * In event stream mode the request is reposted and the UI form is updated based on the
     * returned response.
     * 2) Screen with a user input form. A new server request later is made with the form data and
     * the UI form is updated based on the returned response.
     * @see UiResponseDTO
     * @param response instance of UiResponseDTO holding the response with the form to be generated.
     */
    void createUiForm(UiResponseDTO response) {
        // Consent is reported whenever it is present and its text is not the literal "null". This
        // happens before any other branch, so even a last-step response reports it.
        if (response.getConsent() != null
            && !response.getConsent().toString().equalsIgnoreCase("null")) {

            if(mCallback != null) {
                mCallback.onPaymentConsent(
                        response.getConsent().toString());
            }
        }

        // Last step: it stops both timers, may show the result table, reports success and hides
        // the parent after 3 s. It then returns before any form handling.
        if (response.isLastStep()) {
            // Last step, payment is successful
            this.isLastStepReached = true;
            cancelTimeoutTimer();

            // Cancelling the pending all-done countdown leaves this branch as the only place that
            // reports success for this step.
            if (mAllDonePageTimeoutTimer != null)
                mAllDonePageTimeoutTimer.cancel();

            if (response.getUi() != null
                    && response.getUi().getForm() != null
                    && response.getUi().getForm().getLabels() != null) {
                // The result table is drawn only when the labels include one named
                // uiPaymentIsSuccessful. Otherwise the parent keeps its current content until the
                // delayed hide runs.
                if (Utils.uiLabelIsInList("uiPaymentIsSuccessful",
                        response.getUi().getForm().getLabels())) {
                    mParent.removeAllViews();

                    GalrabexPaymentResultTable resultTable =
                            new GalrabexPaymentResultTable(mContext,
                                response.getUi().getForm().getLabels(), mUiCustomizer);

                    if (mUiCustomizer.getShowCloseButton()) {
                        resultTable.setOnCloseClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mParent.removeAllViews();
                                mParent.setVisibility(View.GONE);
                            }
                        });
                    }

                    mParent.addView(resultTable);
                }
            }

            // Success is reported whether or not the result table was drawn, using the text form
            // of the response's result.
            if (mCallback != null) {
                mCallback.onSuccess(response.getResult().toString());
            }

            // The parent is hidden 3000 ms later in every case. The no-argument Handler posts to
            // the looper of the thread that called createUiForm.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mParent.removeAllViews();
                    mParent.setVisibility(View.GONE);
                }
            }, 3000);

            return;
        }

        // Any non-final response clears the flag, so postFormData works again after a step that
        // was not last.
        isLastStepReached = false;

        // Hides the parent, but processing goes on. A later branch that draws a form calls
        // setVisibility(VISIBLE) again.
        if (response.isCloseWindow()) {
                mParent.removeAllViews();
                mParent.setVisibility(View.GONE);
        }

        // Fill form controls collection
        mFormControls = new LinkedHashMap<>();
        if (response.getUi() != null && response.getUi().getForm() != null &&
                response.getUi().getForm().getInputs() != null) {
            IControl control;
            for (UiInput input : response.getUi().getForm().getInputs())
            {
                control = ControlFactory.create(
                        mContext, input, this.mUiCustomizer,
                        this.mIbanPopupCustomizer,
                        this.paymentIBAN);
                mFormControls.put(input.getName(), control);
            }
        }

        // The web view is set up only on the first response that carries a start URL. While
        // following responses keep one, isWebViewDrawn stays true and the page is not reloaded. A
        // response without a start URL clears the flag.
        if (response.getUi().getForm() != null && response.getUi().getForm().getAction() != null &&
                response.getUi().getForm().getAction().getStartUrl() != null &&
                !response.getUi().getForm().getAction().getStartUrl().isEmpty())
        {
            if (!isWebViewDrawn) {
                showWebViewDelayed(response);

            }
            isWebViewDrawn = true;
        } else {
            isWebViewDrawn = false;
        }

        // Event-stream mode: the timer is started once, a repost is scheduled unless time has run
        // out, and the method returns before drawing. Whatever is on screen, such as the web view,
        // stays.
        if (response.getUi().getForm() != null && response.getUi().getForm().getAction() != null &&
                response.getUi().getForm().getAction().getContentType() != null &&
                response.getUi().getForm().getAction().getContentType().equalsIgnoreCase(
                        CONTENT_TYPE_EVENT_STREAM
                )
        ) {
            // Automatically create a new request using EventStream mode and wait for UiResponse from the server
            if (!this.isTimerStarted && !isTimeout)
                startTimeoutTimer();

            if (!isTimeout)
                eventStreamRepost(response);

            return;
        }

        // After a timeout, a normal form response is ignored and the screen is left as it is.
        if (isTimeout)
            return;

        // A form that can be drawn ends any event-stream wait.
        cancelTimeoutTimer();

        // The screen is rebuilt from scratch in a new container, so controls from the previous
        // step disappear.
        mParent.removeAllViews();
        mParent.setVisibility(View.VISIBLE);

        mContainer = new LinearLayout(mContext);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setLayoutParams(
                containerParams
        );
        mParent.addView(mContainer);

        GalrabexActionButton actionButton;
        Button btnAction;

        // Header: an optional close icon, then a logo 70 dp high with a 5 dp top margin, then the
        // bank title.
        if (response.getHeader() != null) {
            LinearLayout.LayoutParams logoImageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    Utils.dpToPixels(mContext, 70));
            logoImageLayoutParams.setMargins(0, Utils.dpToPixels(mContext,5), 0, 0);
            logoImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            if (mUiCustomizer.getShowCloseButton()) {
                ImageView imgClose = new ImageView(mContext);
                imgClose.setImageResource(R.drawable.close_icon);
                LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                closeImageLayoutParams.setMargins(32,32,0,16);
                imgClose.setLayoutParams(closeImageLayoutParams);

                imgClose.setOnClickListener(view -> {
                    mParent.removeAllViews();
                    mParent.setVisibility(View.GONE);
                });
                mContainer.addView(imgClose);
            }

                if (response.getHeader().getLogo() != null
                        && !response.getHeader().getLogo().isEmpty()) {

                    ImageView headerImageView = new ImageView(mContext);
                    headerImageView.setLayoutParams(logoImageLayoutParams);
                    mContainer.addView(headerImageView);

                    // Example: in night mode with a non-empty dark logo, the dark logo is loaded.
                    // In day mode, or when the dark logo is null or empty, the normal logo is
                    // loaded.
                    if ((mContext.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
                            ||
                        response.getHeader().getDarkLogo() == null
                        || response.getHeader().getDarkLogo().isEmpty()) {
                        Glide.with(mContext).load(response.getHeader().getLogo())
                            .into(headerImageView);
                    } else {
                        Glide.with(mContext).load(response.getHeader().getDarkLogo())
                                .into(headerImageView);
                    }
                }

                // The bank title is added when the header has one.
                if (response.getHeader().getTitle() != null
                        && !response.getHeader().getTitle().isEmpty()) {
                    GalrabexTextViewBankTitle textView =
                            new GalrabexTextViewBankTitle(mContext, response.getHeader().getTitle(),
                                    mUiCustomizer);
                    mContainer.addView(textView.getView());
                }
            }

        // Bank list branch. It always returns, so form inputs in the same response are not drawn.
        if (response.getUi().getList() != null) {

            // Only the field is defaulted; later list screens keep this value until setCountryCode
            // changes it.
            if (countryCode.isEmpty()) {
                countryCode = "bulgaria";
            }


            List<UiList> banks;
            // Example: hashes ["a","b"] give the banks whose URL contains "a", followed by those
            // whose URL contains "b". A bank matching both appears twice.
            if(mUseOnlySelectedBankHashes == null || mUseOnlySelectedBankHashes.isEmpty()) {
                banks = Arrays.asList(response.getUi().getList());
            }else{
                banks = new ArrayList<>();
            }

            if(mUseOnlySelectedBankHashes != null && !mUseOnlySelectedBankHashes.isEmpty())
            {
                for(String useOnlySelectedBankHash : mUseOnlySelectedBankHashes) {
                    for(UiList bank : response.getUi().getList()) {
                        if(bank.getAction() != null && bank.getAction().getUrl() != null && bank.getAction().getUrl().contains(useOnlySelectedBankHash)) {
                            banks.add(bank);
                        }
                    }
                }
            }

            final IRecyclerViewItemClickListener<UiList> listener =
                    getListViewItemClickListener();



            // With exactly one bank, its click handler runs at once and posts that bank's action,
            // and no list is drawn. With zero banks, an empty list is shown.
            if (banks.size() == 1) {
                listener.onItemClick(banks.get(0));
            } else {


                final GalrabexRecyclerView listView = new GalrabexRecyclerView(
                        mContext, banks, this.mUiCustomizer, countryCode);
                listView.setOnItemClickListener(listener);

                // Null when the banks span fewer than two distinct countries; in that case no
                // dropdown is shown.
                GalrabexCountriesDropdown spinner = getSpinnerCountries(banks, listView, countryCode);

                // Three layouts: the close icon and dropdown in one row, the close icon alone, or
                // the dropdown alone aligned to the end.
                if (mUiCustomizer.getShowCloseButton() && spinner != null) {
                    LinearLayout closeAndSpinnerRow = new LinearLayout(mContext);
                    closeAndSpinnerRow.setOrientation(LinearLayout.HORIZONTAL);
                    closeAndSpinnerRow.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    );

                    ImageView imgClose = new ImageView(mContext);
                    imgClose.setImageResource(R.drawable.close_icon);
                    LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    closeImageLayoutParams.setMargins(32,10,0,0);
                    imgClose.setLayoutParams(closeImageLayoutParams);

                    imgClose.setOnClickListener(view -> {
                        mParent.removeAllViews();
                        mParent.setVisibility(View.GONE);
                    });
                    closeAndSpinnerRow.addView(imgClose);

                    // A zero-width spacer with weight 1 takes the free space and pushes the
                    // dropdown to the row's end.
                    View spacer = new View(mContext);
                     LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    spacer.setLayoutParams(params);

                    closeAndSpinnerRow.addView(spacer);

                    if (spinner != null) {
                        spinner.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT)
                        );
                        closeAndSpinnerRow.addView(spinner);
                    }

                    mContainer.addView(closeAndSpinnerRow);
                } else if (mUiCustomizer.getShowCloseButton() && spinner == null) {
                    ImageView imgClose = new ImageView(mContext);
                    imgClose.setImageResource(R.drawable.close_icon);
                    LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    closeImageLayoutParams.setMargins(32,32,0,0);
                    imgClose.setLayoutParams(closeImageLayoutParams);

                    imgClose.setOnClickListener(view -> {
                        mParent.removeAllViews();
                        mParent.setVisibility(View.GONE);
                    });
                    mContainer.addView(imgClose);
                } else if (spinner != null) {
                    LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    spinnerLayoutParams.gravity = Gravity.END;

                    spinner.setLayoutParams(
                            spinnerLayoutParams
                    );

                    mContainer.addView(spinner);
                }
                mContainer.addView(listView);
            }
            return;
        }

        // Without a form, the screen keeps only the header, if one was drawn.
        if (response.getUi().getForm() == null) {
            return;
        }

        // The close icon is added here only when there is no header, because the header branch
        // already adds one.
        if (mUiCustomizer.getShowCloseButton() && response.getHeader() == null) {
            ImageView imgClose = new ImageView(mContext);
            imgClose.setImageResource(R.drawable.close_icon);
            LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            closeImageLayoutParams.setMargins(32,32,0,16);
            imgClose.setLayoutParams(closeImageLayoutParams);

            imgClose.setOnClickListener(view -> {
                mParent.removeAllViews();
                mParent.setVisibility(View.GONE);
            });
            mContainer.addView(imgClose);
        }

        // For each control that has a view, its label, when present, is placed above it, in the
        // order the server sent the inputs.
        for (Map.Entry<String, IControl> entry : mFormControls.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getView() != null) {

                if (entry.getValue().getUiInput() != null &&
                        entry.getValue().getUiInput().getLabel() != null) {
                    GalrabexTextView textView =
                            new GalrabexTextView(mContext, entry.getValue().getUiInput().getLabel(),
                                    mUiCustomizer);
                    mContainer.addView(textView.getView());
                }

                mContainer.addView(entry.getValue().getView());
            }
        }

        // Plain labels follow all inputs, one text view each.
        if (response.getUi().getForm().getLabels() != null) {
            for (UiLabel uiLabel : response.getUi().getForm().getLabels()) {
                GalrabexTextView textView =
                        new GalrabexTextView(mContext, uiLabel.getLbl(), mUiCustomizer);
                mContainer.addView(textView.getView());
            }
        }

        // The action button exists only when the trigger has a label. Without one, the form cannot
        // be submitted from this screen.
        if (response.getUi().getForm().getActionTrigger() != null
                && response.getUi().getForm().getActionTrigger().getLabel() != null) {
            actionButton = new GalrabexActionButton(mContext, this.mUiCustomizer);
            btnAction = (Button) actionButton.getView();
            btnAction.setText(response.getUi().getForm().getActionTrigger().getLabel());
            // Invalid data opens a dialog and posts nothing. A valid click disables the button;
            // the error callbacks re-enable it, and on success createUiForm redraws the screen and
            // replaces the button.
            btnAction.setOnClickListener(view -> {
                if (!isFormDataValid()) {
                    handleFormDataInvalid();
                    return;
                }

                btnAction.setEnabled(false);
                postFormData(
                        ApiController.getInstance().getAbsoluteUrl(
                                response.getUi().getForm().getAction().getUrl()),
                        getFormData(response), btnAction
                );
            });

            mContainer.addView(btnAction);
        }
    }

    /**
     * Remembers whether a start-URL response has already set up the web view, so repeated
     * responses with a start URL do not reload it.
     */
    private boolean isWebViewDrawn = false;

    private void postFormData(String url, UiInputRequestDTO[] data, Button actionButton) {
        if (this.isLastStepReached || this.isTimeout)
            return;

        String finalUrl;

        // Upgrade plain HTTP URLs to HTTPS
        if(url.contains("http://"))
        {
            finalUrl = url.replace("http://", "https://");
        }
        else {
            finalUrl = url;
        }

        ApiController.getInstance().postUiInputRequestDTOs(finalUrl, data, new IApiResponse<UiResponseDTO>() {
            @Override
            public void onSuccess(UiResponseDTO data) {
                createUiForm(data);
            }

            @Override
            public void onBadRequest(ApiError error) {
                Utils.showErrorMessage(
                        mContext, error.getMessage(), mMessageDialogCustomizer);

                if (actionButton != null)
                    actionButton.setEnabled(true);
            }

            @Override
            public void onCommunicationError(Throwable error) {
                if (actionButton != null)
                    actionButton.setEnabled(true);

                if (mCallback != null) {
                    mCallback.onCommunicationError(error);
                }
            }

            @Override
            public void onInternalServerError() {
                if (actionButton != null)
                    actionButton.setEnabled(true);

                if (mCallback != null) {
                    mCallback.onError();
                }
            }
        });
    }

    /**
     * Both flags are checked in postFormData when the delay ends, not when the post is scheduled.
     * A timeout or last step reached in between therefore still stops it.
     */
    private void postFormDataDelayed(final String url, final UiInputRequestDTO[] data,
                                     final Button actionButton) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postFormData(url, data, actionButton);
            }
        }, DELAY_REPOST_ACTION);
    }



    /**
     * Posts the current controls' values back to the action URL with no button. The reply comes
     * back into createUiForm and may schedule the next repost.
     */
    private void eventStreamRepost(UiResponseDTO response) {
        if (this.isCurrentOperationCancelled)
            return;

        postFormDataDelayed(
                ApiController.getInstance().getAbsoluteUrl(
                        response.getUi().getForm().getAction().getUrl()),
                        getFormData(response), null);
    }

    /**
     * Shows a notice and an optional close icon. An external action opens the start URL with an
     * ACTION_VIEW intent and the notice stays. Otherwise, after 2 s, the embedded web view is
     * added and the notice and icon are removed.
     */
    private void showWebViewDelayed(UiResponseDTO response) {
        // On the first screen createUiForm has not built a container yet, so one is created and
        // attached here.
        if (mContainer == null) {
            mContainer = new LinearLayout(mContext);
            mContainer.setOrientation(LinearLayout.VERTICAL);
            mContainer.setLayoutParams(
                    containerParams
            );
            mParent.addView(mContainer);
        }

        mContainer.removeAllViews();

        ImageView imgClose = new ImageView(mContext);

        if (mUiCustomizer.getShowCloseButton()) {
            imgClose.setImageResource(R.drawable.close_icon);
            LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            closeImageLayoutParams.setMargins(32,32,0,0);
            imgClose.setLayoutParams(closeImageLayoutParams);

            imgClose.setOnClickListener(view -> {
                mParent.removeAllViews();
                mParent.setVisibility(View.GONE);
            });
            mContainer.addView(imgClose);
        }

        // The notice text comes from the locale-specific resources built by setLocale.
        final GalrabexTextView textView = new GalrabexTextView(mContext,
                getResources().getString(R.string.browser_will_be_displayed),
                mUiCustomizer);
        mContainer.addView(textView.getView());

        if (response.getUi().getForm().getAction().isExternal()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getUi().getForm().getAction().getStartUrl()));
            mContext.startActivity(intent);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadGalrabexWebview(response);

                    mContainer.removeView(textView.getView());
                    mContainer.removeView(imgClose);
                }
            }, DELAY_SHOW_WEB_BROWSER);
        }
    }

    /**
     * The listener posts to the clicked bank's action URL with no body. A reply carrying a UI is
     * drawn through createUiForm; a null reply or one without a UI is ignored.
     */
    private IRecyclerViewItemClickListener<UiList> getListViewItemClickListener() {
        return listItem -> {
            String repostUrl = ApiController.getInstance()
                    .getAbsoluteUrl(listItem.getAction().getUrl());

            ApiController.getInstance().postNoData(repostUrl, new IApiResponse<UiResponseDTO>() {
                @Override
                public void onSuccess(UiResponseDTO data) {
                    if (data != null && data.getUi() != null) {
                        createUiForm(data);
                    }
                }

                @Override
                public void onBadRequest(ApiError error) {
                    Utils.showErrorMessage(
                            mContext, error.getMessage(), mMessageDialogCustomizer);
                }

                @Override
                public void onCommunicationError(Throwable error) {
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
        };
    }

    /**
     * True when no form exists yet. The loop does not stop at the first failure, so isDataValid
     * runs on every control. An empty form is valid.
     */
    boolean isFormDataValid() {
        if (mFormControls == null)
            return true;

        boolean isValid = true;
        for (Map.Entry<String, IControl> entry : mFormControls.entrySet()) {
            if (!entry.getValue().isDataValid()) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Values follow the order of the action's input names, not the form's order, and names without
     * a control are skipped. Example: names ["iban","amount","x"] with controls for iban and
     * amount give two DTOs.
     */
    private UiInputRequestDTO[] getFormData(UiResponseDTO response) {
        ArrayList<UiInputRequestDTO> inputs = new ArrayList<>(0);

        if (mFormControls == null) {
            return new UiInputRequestDTO[0];
        }

        if (response.getUi() != null && response.getUi().getForm() != null &&
                response.getUi().getForm().getAction() != null &&
                response.getUi().getForm().getAction().getInputs() != null) {

            for (String formInputName : response.getUi().getForm().getAction().getInputs()) {
                if (mFormControls.containsKey(formInputName)) {
                    inputs.add(mFormControls.get(formInputName).getUiInputRequestDTO());
                }
            }

            return inputs.toArray(new UiInputRequestDTO[inputs.size()]);
        } else {
            return new UiInputRequestDTO[0];
        }
    }

    /**
     * The dialog's title and message come from the message-dialog customizer.
     */
    private void handleFormDataInvalid() {
        DialogMessage dialogMessage = new DialogMessage(mMessageDialogCustomizer);
        dialogMessage.setTitle(mMessageDialogCustomizer.getInvalidInputDataDialogTitle());
        dialogMessage.setMessage(mMessageDialogCustomizer.getInvalidInputDataDialogMessage());
        dialogMessage.show(mContext);
    }

    /**
     * Shows a start URL on its own page with an empty end URL. The controls are reset, so
     * validation passes and getFormData returns an empty array. Here only the all-done signal
     * matters: it cancels the event-stream timer.
     */
    public void showWebView(String startUrl) {
        mFormControls = new LinkedHashMap<>();
        mParent.removeAllViews();

        mContainer = new LinearLayout(mContext);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setLayoutParams(
                containerParams
        );

        mParent.addView(mContainer);

        mContainer.removeAllViews();

        final UiAction action = new UiAction();
        action.setStartUrl(startUrl);
        action.setEndUrl("");

        final GalrabexWebView webView = new GalrabexWebView(mContext, action);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        layoutParams.setMargins(0, 0, 0, 0);

        webView.setLayoutParams(layoutParams);

        mContainer.addView(webView);

        IEndUrlReachedListener endUrlReachedListener = new IEndUrlReachedListener() {

            @Override
            public void onAllDoneReached() {
                cancelTimeoutTimer();
            }

            @Override
            public void onEndUrlReach() {
            }
        };

        webView.setEndUrlReachedListener(endUrlReachedListener);

        webView.load();
    }

    /**
     * Countries are collected once per name, ignoring case, and banks with a null or empty name
     * are skipped. The first bank of each country supplies its code and flag. The list is sorted
     * by case-sensitive name, and choosing a country filters the list by its code.
     */
    private GalrabexCountriesDropdown getSpinnerCountries(List<UiList> uiList, GalrabexRecyclerView galrabexRecyclerView, String countryCode) {
        final List<Country> countryArrayList = new ArrayList<>();



        for (UiList bank : uiList) {
            if (notInList(bank.getCountry(), countryArrayList)) {
                countryArrayList.add(new Country(bank.getCountryCode(), bank.getCountry(), bank.getCountryFlagUrl()));
            }
        }

        if (countryArrayList.size() < 2) {
            return null;
        }

        Collections.sort(countryArrayList, (country, otherCountry) -> {
            return country.getName().compareTo(otherCountry.getName());
        });

        GalrabexCountriesDropdown galrabexCountriesDropdown = new GalrabexCountriesDropdown(mContext, countryArrayList, countryCode);
        galrabexCountriesDropdown.setSpinnerOnItemSelectedListener(item -> {
            galrabexRecyclerView.filter(((Country)item).getCountryCode());
        });

        return galrabexCountriesDropdown;
    }

    /**
     * False when a country with the same non-empty name, ignoring case, is already listed.
     * Otherwise true only for a non-null, non-empty name.
     */
    private boolean notInList(String countryName, List<Country> countries) {
        for (Country item : countries) {
            if (item.getName() != null && !item.getName().isEmpty() && item.getName().equalsIgnoreCase(countryName)) {
                return false;
            }
        }

        return countryName != null && !countryName.isEmpty();
    }

    /**
     * Changes the locale on the context's configuration object and builds a new Resources from it,
     * using the display's metrics. Any failure, such as a context that is not an AppCompatActivity
     * or a null code rejected by new Locale, falls back to the context's resources.
     */
    public void setLocale(String locale) {
        try {
            final Configuration configuration = mContext.getResources().getConfiguration();
            final Locale newLocale = new Locale(locale);

            configuration.locale = newLocale;

            DisplayMetrics metrics = new DisplayMetrics();

            ((AppCompatActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            resources = new Resources(mContext.getAssets(), metrics, configuration);
        }
        catch(Exception ignored)
        {
            resources = mContext.getResources();
        }
    }

    public Resources getResources() {
        if (resources == null) {
            return mContext.getResources();
        }

        return resources;
    }

    /**
     * Stores the dropdown; createUiForm builds its own through getSpinnerCountries.
     */
    public void setCountriesSpinner(GalrabexCountriesDropdown spinnerCountries) {
        this.spinnerCountries = spinnerCountries;
    }

    /**
     * Clears the parent only; its visibility and both timers are left as they are.
     */
    public void clearViews() {
        if (mParent != null) {
            mParent.removeAllViews();
        }
    }

    /**
     * Reports success with the fixed text "all done screen", at most once per step, because a
     * last-step response or an earlier call has already set the flag.
     */
    private void allDoneTimeOut() {
        if (this.isLastStepReached == false) {
            this.isLastStepReached = true;

            if (mCallback != null) {
                mCallback.onSuccess("all done screen");
            }
        }
    }

    /**
     * Used the next time a bank list is drawn, as the dropdown's preselected country.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Adds an embedded web view for the response's action after the container's current content;
     * showWebViewDelayed then removes the notice. Its close icon asks for confirmation: OK hides
     * the parent, Cancel only closes the dialog.
     */
    private void loadGalrabexWebview(UiResponseDTO response) {
        final GalrabexWebView webView = new GalrabexWebView(mContext, response.getUi().getForm().getAction());

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(0, 0, 0, 0);

        webView.setLayoutParams(layoutParams);

        if (mUiCustomizer.getShowCloseButton()) {
            ImageView imgClose = new ImageView(mContext);
            imgClose.setImageResource(R.drawable.close_icon);
            LinearLayout.LayoutParams closeImageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            closeImageLayoutParams.setMargins(32,32,0,32);
            imgClose.setLayoutParams(closeImageLayoutParams);

            imgClose.setOnClickListener(view -> {
                DialogMessage dialogMessage = new DialogMessage(mMessageEndDialogCustomizer);
                dialogMessage.setTitle(mMessageEndDialogCustomizer.getInvalidInputDataDialogTitle());
                dialogMessage.setMessage(mMessageEndDialogCustomizer.getInvalidInputDataDialogMessage());

                dialogMessage.onOkClick = okView -> {
                    mParent.removeAllViews();
                    mParent.setVisibility(View.GONE);
                    dialogMessage.dismiss();
                };

                dialogMessage.onCancelClick = cancelView -> {
                    dialogMessage.dismiss();
                };

                dialogMessage.setCancelButtonVisibility(View.VISIBLE);
                dialogMessage.show(mContext);
            });
            mContainer.addView(imgClose);
        }

        mContainer.addView(webView);

        // Reaching the end URL starts the 6 s all-done countdown, and a repeat restarts it. The
        // all-done signal cancels the event-stream timer.
        IEndUrlReachedListener endUrlReachedListener = new IEndUrlReachedListener() {
                // The end URL is reached: with no last step within 6 s, success is reported.
                @Override
                public void onEndUrlReach() {
                    mAllDonePageTimeoutTimer.start();
                }

                @Override
                public void onAllDoneReached() {
                    cancelTimeoutTimer();
                }
        };

        webView.setEndUrlReachedListener(endUrlReachedListener);

        webView.load();
    }

    /**
     * Custom-tabs state: the client and session are set by the service connection, and the intent
     * is built on each launch.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsIntent customTabsIntent;

    /**
     * Clears the container, then opens the page in a custom tab instead of an embedded view.
     */
    private void loadUrl(UiResponseDTO response) {
        mContainer.removeAllViews();

        loadCustomTabs(response);
    }

    /**
     * Binding completes asynchronously, so the builder gets whatever session an earlier connection
     * stored, or null. Sharing is turned off and the URL bar stays visible. Launching requires the
     * context to be an AppCompatActivity.
     */
    private void loadCustomTabs(UiResponseDTO response) {
        CustomTabsClient.bindCustomTabsService(
            mContext,
            "com.android.chrome",
            customTabsServiceConnection
        );
        String url = "https://payments-dev.example";

        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }

        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setUrlBarHidingEnabled(false)
                .build();

        customTabsIntent.launchUrl((AppCompatActivity) mContext, Uri.parse(url));
    }

    /**
     * On connect, the client is stored, the browser is warmed up and a session is opened with no
     * callback. On disconnect, only the session is cleared and the client is kept.
     */
    private CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            GalrabexUiFormBuilder.this.customTabsClient = customTabsClient;
            customTabsClient.warmup(0L);
            customTabsSession = GalrabexUiFormBuilder.this.customTabsClient.newSession(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            GalrabexUiFormBuilder.this.customTabsSession = null;
        }
    };
}
