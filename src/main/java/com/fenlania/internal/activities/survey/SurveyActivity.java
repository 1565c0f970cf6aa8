/*
 * Shows a survey or offer page in a WebView and relays navigation, back presses and lifecycle
 * events to a presenter that implements SurveyContract.SurveyPresenter. getIntent packs the
 * placement identifier and custom parameters into the intent, and it stores the listener in the
 * SurveyCallbacks singleton. onCreate restores those values, builds the presenter from the Sdk's
 * app container and asks the presenter for the URL. It then sets up the action bar and WebView,
 * shows a progress dialog with a timeout, and loads the page with a Referer header. Pages that
 * open new windows get extra WebViews stacked in one FrameLayout. Back presses pop that stack, or
 * they leave or offer to abandon the survey depending on the presenter's verdict on the current
 * URL.
 */
package com.fenlania.internal.activities.survey;

import TR.b.AppContainer;
import TR.c.OffersModule;
import TR.c.PollingModule;
import TR.core.Sdk;
import TR.d.SurveyCallbacks;
import TR.f.JavascriptBridge;
import TR.polling.PollingController;
import TR.model.Placement;
import TR.offers.OffersUseCase;
import TR.util.DialogFactory;
import TR.util.Log2;
import TR.util.Prefs;
import TR.util.SdkConfig;
import TR.util.UrlUtils;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.Keep;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenlania.R;
import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.SurveyListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Keep
public class SurveyActivity extends Activity implements SurveyContract.SurveyView {
    /**
     * Each key is used both as an intent extra and as a saved-state bundle key, so onCreate can
     * read either source with the same name.
     */
    private static final String PARAM_PLACEMENT_IDENTIFIER = "com.fenlania.SurveyActivity.ItemIdentifier";
    private static final String PARAM_PLACEMENT_PARAMETERS = " com.fenlania.SurveyActvity.PlacementParameters";

    // Progress bar

    private static final int MAX_PROGRESS = 100;
    /**
     * These IDs are matched in onOptionsItemSelected, where refresh is Menu.FIRST and rotate is
     * the next value; any other item ID falls through to the back logic.
     */
    private final int menuItemRefreshID = Menu.FIRST;
    private final int menuItemRotate = Menu.FIRST + 1;

    /**
     * 15 seconds converted to milliseconds, so the value is 15000.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
    /**
     * Shared by every instance and filled once by the static block; it is passed with every
     * loadUrl call on the main WebView.
     */
    private static final Map<String, String> HEADERS = new HashMap<String, String>();

    private WebView mWebView;
    FrameLayout mLayout;
    private SurveyContract.SurveyPresenter mPresenter;

    private Dialog mProgressDialog;
    /**
     * Set true by startTimeoutTimer and cleared only inside mTimeoutRunnable, so the runnable acts
     * at most once per arming.
     */
    private boolean mTimeout = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    Animation mAnimation;
    private String mPlacementIdentifier;
    private PlacementCustomParameters mCustomParameters;
    /**
     * Held as Object and cast only inside the TIRAMISU checks; the instance registered in onCreate
     * must be the same one unregistered in onDestroy.
     */
    private Object onBackInvokedCallback;
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the dialog only if the timer is still armed and the activity is not already
            // finishing; onPause removes pending runs before they fire.
            if (mTimeout){
                mTimeout = false;
                Log2.debug("Webview Timed out");

                if (!isFinishing()) {
                    hideProgressDialog();
                }
            }
        }
    };

    static {
        // Runs once when the class loads, so a Referer configured in SdkConfig after that point is
        // not picked up; with none configured, a fixed fallback value is used.
        if (SdkConfig.getInstance().hasReferer())
            HEADERS.put("Referer", SdkConfig.getInstance().getReferer());
        else
            HEADERS.put("Referer", "www.survey-vendor.example");
    }

    /**
     * Helper to create an intent that starts the {@link SurveyActivity}.
     *
     * @param context     The {@link Context} in which the intent is called.
     * @param placement   The {@link Placement} whose identifier is passed to the survey.
     * @param listener    A {@link SurveyListener} to handle survey callbacks.
     * @param parameters  The {@link PlacementCustomParameters} that will be used for the survey.
     * @return            The {@link Intent} for starting the Activity.
     */
    public static Intent getIntent(Context context, Placement placement, SurveyListener listener, PlacementCustomParameters parameters) {
        Intent i = new Intent(context, SurveyActivity.class);
        // The placement is dereferenced here, so a null placement throws before any intent is
        // returned.
        i.putExtra(PARAM_PLACEMENT_IDENTIFIER, placement.getPlacementIdentifier());
        // Null parameters leave the extra absent, and onCreate then keeps mCustomParameters null.
        if (parameters != null) {
            i.putExtra(PARAM_PLACEMENT_PARAMETERS, parameters.toMap());
        }
        // The listener lives in a process-wide singleton rather than in the intent, so each call
        // replaces any listener set earlier.
        SurveyCallbacks.getInstance().setListener(listener);
        return i;
    }

    // Android 15 enforces edge-to-edge layout, so we need to adjust for the status/nav bar
    private void adjustEdgeToEdgeMargins(View rootView) {
        // Below API 35 no insets listener is installed, and the layout keeps zero margins.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        // Turns the system bar insets into margins on the root layout and returns CONSUMED, so
        // child WebViews receive no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBarsInsets = insets.getSystemWindowInsets();

            // The cast relies on the FrameLayout.LayoutParams set in initWebview, which extend
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = systemBarsInsets.left;
            mlp.topMargin = systemBarsInsets.top;
            mlp.bottomMargin = systemBarsInsets.bottom;
            mlp.rightMargin = systemBarsInsets.right;

            v.setLayoutParams(mlp);
            return WindowInsetsCompat.toWindowInsetsCompat(WindowInsets.CONSUMED);
        });
    }

    private void createPresenter() {
        // A null identifier finishes the activity; mPresenter stays null, and getLoadUrl then
        // returns an empty string so that onCreate stops.
        if (mPlacementIdentifier == null) {
            // Without a placement identifier there is no survey to show.
            Log2.warn("can't start the survey activity if the placement identifier is null");
            finish();
        } else {
            // so now that we have the placement_identifier we can start making the presenter
            Log2.debug(String.format("Passing identifier %s to presenter", mPlacementIdentifier));
            // Any exception from initPresenter is only logged, which leaves mPresenter null and
            // leads to the same early exit through getLoadUrl.
            try {
                initPresenter(mPlacementIdentifier, mCustomParameters);
            } catch (Exception e) {
                Log2.error("SurveyActivity", "Failure to create presenter: " + e.getMessage());
            }
            Log2.debug("Loading offer " + mPlacementIdentifier);
        }
    }

    /**
     * Sets up the url to load.
     *
     * @return the URL to load in the webview.
     */
    private String getLoadUrl() {
        // finish() does not stop onCreate from running, so the empty string is the signal onCreate
        // checks before building any UI.
        if (mPresenter == null) {
            Log2.warn("Presenter is null, cannot get offer URL");
            finish();
            return "";
        }
        final String offerUrl = mPresenter.buildOfferUrl();
        if (offerUrl == null) {
            finish();
            return "";
        }
        return offerUrl;
    }

    /**
     * Sets the ActionBar title and colors from the SDK configuration, if any.
     */
    final void initActionBar() {
        // Without an action bar, for example under a theme that has none, the whole method does
        // nothing; onBackPress calls it again after closing a popup.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            // Sets the Action Bar Title and Title colors
            final String title = Sdk.getInstance().getTitle();
            if (title != null) {
                actionBar.setTitle(title);

                // The title color is applied only when a title was set, because the span wraps the
                // title that was just assigned.
                Integer titleColor = Sdk.getInstance().getTitleColor();
                if (titleColor != null) {
                    SpannableString text = new SpannableString(actionBar.getTitle());
                    text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    actionBar.setTitle(text);
                }
            }

            // Sets the Action Bar Background color
            final Integer backgroundColor = Sdk.getInstance().getBackgroundColor();
            if (backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
            // The resulting up item has an ID that onOptionsItemSelected does not match, so it
            // runs the back logic.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets up the WebView and the layout that holds it.
     */
    private void initWebview() {
        // The main WebView fills this layout; popup WebViews are added later on top of it, and
        // child order forms the back stack.
        final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout = new FrameLayout(this);
        mLayout.setLayoutParams(frameParams);

        mWebView = setupWebView();
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (!isFinishing()) {
                    // Window.PROGRESS_END is 10000, so the factor is 100; a page progress of 42
                    // becomes 4200.
                    setProgress(progress * (Window.PROGRESS_END / MAX_PROGRESS));
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Returning true tells the WebView the new window is handled, which requires that
                // showWebViewWindow attaches a WebView and sends the message.
                showWebViewWindow(resultMsg);
                return true;
            }
        });
        // The presenter must exist by now; onCreate guarantees this by returning earlier when no
        // URL could be built.
        mWebView.setWebViewClient(new SurveyWebViewClient(mPresenter, this));
        mLayout.addView(mWebView);

        // Insets are applied to the layout, so the main WebView and every popup share the same
        // margins.
        adjustEdgeToEdgeMargins(mLayout);

        setContentView(mLayout);
    }

    /**
     * Opens an additional WebView instance when the page requests a new window.
     *
     * @param msg The parent {@link Message} that was sent by onCreateWindow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebViewWindow(final Message msg) {
        // Added as the last child, so this popup becomes the top view that onBackPress removes
        // first.
        final WebView windowWebView = setupWebView();
        windowWebView.setWebViewClient(new PopupWebViewClient(this));
        mLayout.addView(windowWebView);
        windowWebView.startAnimation(mAnimation);
        // Under the WebChromeClient contract msg.obj is a WebViewTransport; attaching the new
        // WebView and sending the message hands the window to the opening page.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(windowWebView);
        msg.sendToTarget();
    }

    /**
     * Sets up the custom {@link WebView} that will be used for the survey.
     *
     * @return The created WebView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    final WebView setupWebView() {
        // Shared by the main WebView and every popup, so each instance gets the same settings and
        // the bridge named "Android".
        final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final WebView webView = new WebView(this);
        webView.setLayoutParams(frameParams);

        // The bridge is added only above JELLY_BEAN, so on API 16 and lower pages cannot reach it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            JavascriptBridge javascriptBridge = new JavascriptBridge(this);
            webView.addJavascriptInterface(javascriptBridge, "Android");
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Multiple-window support together with automatic window opening is what makes the page's
        // new-window requests reach onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // The database path is set only before KITKAT.
            String databasePath = getFilesDir().getPath() + webView.getContext().getPackageName() + "/databases/";
            webView.getSettings().setDatabasePath(databasePath);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // Remote content debugging is enabled only when the app itself is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        return webView;
    }

    /**
     * The logic that determines what occurs when the back button (both hardware backwards button and the "up" button)
     * is pressed while the {@link WebView} is onscreen.
     */
    private void onBackPress() {
        // If we have more than 1 webview in our stack, we need to close the top one and display the one below it
        if (mLayout.getChildCount() > 1) {
            // The last child is the most recently opened popup; it is detached before destroy so
            // the layout never holds a destroyed view.
            final int indexTopWebView = mLayout.getChildCount() - 1;
            WebView topWebview = (WebView) mLayout.getChildAt(indexTopWebView);
            mLayout.removeViewAt(indexTopWebView);
            topWebview.destroyDrawingCache();
            topWebview.removeAllViews();
            topWebview.destroy();

            // Reapplies the configured title and colors once the popup is closed.
            initActionBar();
        } else {
            // Check the url of the main webview: if the presenter accepts it, close the activity, otherwise show
            // the abandon survey dialog.
            final String urlWebview = UrlUtils.sanitizeUrl(mWebView.getUrl());
            if (mPresenter.isSurveyUrl(urlWebview)) {
                // The session is cleared only on API 16 and lower.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    Sdk.getInstance().clearSession();
                }

                // Clearing the stored identifier and parameters stops a later launch without an
                // identifier from reusing this placement through the Prefs fallback in onCreate.
                Prefs.saveIdentifier(this, "");
                Prefs.saveCustomParameters(this, null);

                // The listener is notified once and then cleared, so a second dismissal does not
                // call it again.
                if (SurveyCallbacks.getInstance().getListener() != null) {
                    SurveyCallbacks.getInstance().getListener().onSurveyWallDismissed();
                    SurveyCallbacks.getInstance().setListener(null);
                }
                finish();
            } else {
                showAbandonDialog();
            }
        }
    }

    /**
     * The alert dialog that will be onscreen if the back key is pressed when the abandon dialog is desired.
     */
    private void showAbandonDialog() {

        // Get the strings from the presenter
        String alertTitle = mPresenter.getOfferParam("abandon_alert_title");
        // All four dialog strings come from the presenter's offer parameters under these fixed
        // keys.
        String alertDescription = mPresenter.getOfferParam("abandon");
        String continueText = mPresenter.getOfferParam("abandon_alert_continue");
        String cancelText = mPresenter.getOfferParam("abandon_alert_cancel");

        // Continue reloads the survey through the presenter and keeps the activity open.
        final DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mPresenter.loadSurvey();
                dialog.dismiss();
            }
        };
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog and leaves the current page as it is.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // come up with the alert, based on the strings from the server
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(alertTitle);
        builder.setMessage(alertDescription);
        builder.setNeutralButton(cancelText, cancelListener);
        // Continue sits on the negative button and cancel on the neutral button, which decides
        // where each one appears in the dialog.
        builder.setNegativeButton(continueText, continueListener);
        final AlertDialog dialog = builder.create();

        // frickin' pop this thing on up
        dialog.show();

    }

    /**
     * Begins the timeout timer.
     */
    private void startTimeoutTimer() {
        // Called only when a new progress dialog is created, so each new dialog arms one 15000 ms
        // timeout.
        mTimeout = true;
        mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
    }

    /**
     * Checks whether or not the device is a tablet based on the default resources value.
     *
     * @return Whether or not the device is a tablet.
     */
    private boolean isTablet() {
        // The boolean is resolved from configuration-qualified resources, so the answer can vary
        // by screen size.
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 33 and higher, back gestures go through the dispatcher to the same onBackPress
        // that onBackPressed calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedCallback = (OnBackInvokedCallback) () -> onBackPress();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, (OnBackInvokedCallback) onBackInvokedCallback);
        }
        Serializable paramsMap = null;
        if (savedInstanceState == null) { // cannot pass intent in as savedInstanceState because it never gets updated
            mPlacementIdentifier = getIntent().getStringExtra(PARAM_PLACEMENT_IDENTIFIER);
            paramsMap = getIntent().getSerializableExtra(PARAM_PLACEMENT_PARAMETERS);
        } else {
            mPlacementIdentifier = savedInstanceState.getString(PARAM_PLACEMENT_IDENTIFIER);
            paramsMap = savedInstanceState.getSerializable(PARAM_PLACEMENT_PARAMETERS);
        }

        if (paramsMap != null) {
            try {
                // Parsing failures are logged and leave mCustomParameters null, and the survey
                // still starts without custom parameters.
                mCustomParameters = PlacementCustomParameters.fromMap((HashMap)paramsMap);
            } catch (PlacementCustomParameters.PlacementCustomParametersException e) {
                e.printStackTrace();
                Log2.warn("Failed to parse the custom parameter from the intent");
            }
        }

        // A non-empty identifier is persisted; otherwise the last saved one is used, for example
        // when the activity is relaunched with no extra.
        if (mPlacementIdentifier != null && !mPlacementIdentifier.isEmpty()) {
            Prefs.saveIdentifier(this, mPlacementIdentifier);
        } else {
            mPlacementIdentifier = Prefs.loadIdentifier(this);
        }

        // Loaded once and reused for the slide-in of every popup WebView.
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        createPresenter();
        final String loadUrl = getLoadUrl();

        // An empty URL means getLoadUrl already called finish, so no window features or views are
        // set up.
        if (loadUrl.isEmpty()) {
            return;
        }
        // Must come before setContentView, which initWebview calls; requesting a window feature
        // after content is set throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        initActionBar();
        initWebview();
        // The dialog and its timeout start before the page loads, and the timeout hides the dialog
        // after 15000 ms.
        showProgressDialog();
        CookieManager.getInstance().setAcceptCookie(true);

        loadUrl(loadUrl);

        // Phones are locked to portrait; posting to the WebView defers the request until the
        // view's message queue runs.
        if (!isTablet()) {
            mWebView.post(() ->
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity restore the placement and parameters from the bundle rather
        // than the intent.
        outState.putString(PARAM_PLACEMENT_IDENTIFIER, mPlacementIdentifier);
        if (mCustomParameters != null) {
            outState.putSerializable(PARAM_PLACEMENT_PARAMETERS, mCustomParameters.toMap());
        }
    }

    @Override
    protected void onPause() {
        // Pausing closes the dialog and cancels any pending timeout, so the runnable never fires
        // for a paused activity.
        super.onPause();
        // close the progress dialog
        hideProgressDialog();
        // and clear the handler

        mHandler.removeCallbacks(mTimeoutRunnable);
        // Clears the placement identifier held by the Sdk singleton.
        Sdk.getInstance().setPlacementIdentifier(null);
    }

    /**
     * Destroy a webview instance.
     *
     * @param isInterruptedByError Whether to finish the activity.
     */
    public void destroyWebView(final boolean isInterruptedByError) {
        // Destroys only the main WebView; popups stacked in mLayout are not touched, and the
        // activity finishes only when the error flag is true.
        mWebView.destroyDrawingCache();
        mWebView.removeAllViews();
        mWebView.destroy();
        if (isInterruptedByError)
            finish();
    }

    @Override
    public void initPresenter(final String placementIdentifier, PlacementCustomParameters parameters) {
        // First, get access to the session manager
        final Sdk sdk = Sdk.getInstance();
        // Each link in the chain from Sdk to the use case and controller is checked; any missing
        // link finishes the activity and returns, leaving mPresenter null.
        if (sdk == null) {
            Log2.warn("SessionManager is null, cannot initialize presenter");
            finish();
            return;
        }

        final AppContainer container = sdk.appContainer;
        if (container == null) {
            Log2.warn("AppContainer is null, cannot initialize presenter");
            finish();
            return;
        }

        final PollingModule pollingModule = container.pollingModule;
        if (pollingModule == null) {
            Log2.warn("PollingModule is null, cannot initialize presenter");
            finish();
            return;
        }

        final PollingController pollingController = pollingModule.getPollingController();
        if (pollingController == null) {
            Log2.warn("PollingController is null, cannot initialize presenter");
            finish();
            return;
        }

        final OffersModule offersModule = container.offersModule;
        if (offersModule == null) {
            Log2.warn("OffersModule is null, cannot initialize presenter");
            finish();
            return;
        }

        final OffersUseCase offersUseCase = offersModule.getOffersUseCase();
        if (offersUseCase == null) {
            Log2.warn("OffersUseCase is null, cannot initialize presenter");
            finish();
            return;
        }

        // The presenter receives this activity as its view and drives it through the SurveyView
        // methods.
        this.mPresenter = new SurveyPresenter(this, placementIdentifier, parameters, offersUseCase, pollingController);
    }

    @Override
    public void showProgressDialog() {
        // A second call while a dialog exists only logs, so refreshing during a load neither
        // stacks dialogs nor re-arms the timer.
        if (mProgressDialog == null) {
            Log2.debug("Progress Dialog: Initialize");
            mProgressDialog = DialogFactory.createProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

            startTimeoutTimer();
        } else {
            Log2.info("Progress dialog already exitsts");
        }
    }

    @Override
    public void hideProgressDialog() {
        try {
            // The finally block always nulls the field, even if dismiss throws, so the next
            // showProgressDialog creates a fresh dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                Log2.debug("Progress Dialog: Attempting to dismiss.");
                mProgressDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            Log2.debug("Progress Dialog: IllegalArgument " + e.getMessage());
        } catch (final Exception e){
            Log2.debug("Progress Dialog: Exception" + e.getMessage());
        } finally {
            Log2.debug("Progress Dialog: Set to null.");
            mProgressDialog = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void loadUrl(final String loadUrl) {
        // Every load goes through sanitizeUrl and carries the Referer header from HEADERS.
        String sanitizedUrl = UrlUtils.sanitizeUrl(loadUrl);
        Log2.debug("Loading url " + sanitizedUrl);
        mWebView.loadUrl(sanitizedUrl, HEADERS);
    }

    @Override
    public void startActivity(Intent intent) {
        //noinspection MissingPermission
        super.startActivity(intent);
    }

    @Override
    public String getCookie(String url) {
        // Both cookie methods use the process-wide CookieManager, so the main WebView and popups
        // see the same cookies.
        return CookieManager.getInstance().getCookie(url);
    }

    @Override
    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    @Override
    public void onBackPressed() {
        // Same path as the TIRAMISU dispatcher callback registered in onCreate.
        onBackPress();
    }

    @Override
    protected void onStop() {
        // if this activity is stopped, pass it along to the presenter
        if (mPresenter != null) {
            // Runs on every stop, including when the activity only moves to the background, and is
            // skipped when presenter creation failed.
            mPresenter.notifyDone();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it does not outlive the activity window.
        if( mProgressDialog != null && mProgressDialog.isShowing() ) {
            mProgressDialog.dismiss();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Unregisters the callback instance stored in onBackInvokedCallback during onCreate.
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) onBackInvokedCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // On phones, add a menu item to rotate the screen
        if (!isTablet()) {
            // The rotate item is offered only on phones, matching the portrait lock applied in
            // onCreate; its icon is tinted black on LOLLIPOP and above.
            MenuItem rotateMenuItem = menu.add(Menu.NONE, menuItemRotate, Menu.NONE, this.getText(R.string.rotate));
            rotateMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Drawable pic = this.getResources().getDrawable(android.R.drawable.ic_menu_always_landscape_portrait);

            // Tint the icon black where setTint is available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pic.setTint(Color.BLACK);
            }

            rotateMenuItem.setIcon(pic);
            rotateMenuItem.setTitle(this.getText(R.string.rotate));
        }

        MenuItem reloadMenuItem = menu.add(Menu.NONE, menuItemRefreshID, Menu.NONE, this.getText(R.string.reload));
        reloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The reload icon takes the title color through an SRC_IN filter, so its shape keeps that
        // single color.
        Drawable pic = this.getResources().getDrawable(R.drawable.ic_reload_black_24dp);
        Integer titleColor = Sdk.getInstance().getTitleColor();
        if (titleColor != null) {
            pic.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
        reloadMenuItem.setIcon(pic);
        reloadMenuItem.setTitle(this.getText(R.string.reload));

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == menuItemRefreshID) {
            // Shows the dialog, which arms a new timeout unless one already exists, and reloads
            // only the main WebView.
            showProgressDialog();
            mWebView.reload();
        } else if (item.getItemId() == menuItemRotate) {
            // Check the current orientation and set the opposite
            int requestedOrientation;
            // Toggles between the two orientations: portrait gives landscape, and any other
            // orientation gives portrait.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            this.setRequestedOrientation(requestedOrientation);
        } else {
            // Any other item, including the up button, runs the back logic.
            onBackPressed();
        }
        return true;
    }

}
