/*
 * Robolectric tests of the survey wall: SurveyActivity as started by a placement's showSurveyWall,
 * with its WebView, WebViewClient and menu, run against the SurveyServer. startWall loads the
 * "wall" placement, picks up the intent Robolectric recorded and builds the activity. The tests
 * then call the client's callbacks or the back key directly and check the loaded URL, dialogs,
 * finishing, the dismissal count and what the server received. Pressing back on another host's
 * page raises a leave-or-continue dialog, which several tests go through with backOnAnotherHost
 * and pressContinue.
 */
package com.fenlania.internal.activities.survey;

import static com.fenlania.SdkTestSupport.await;
import static com.fenlania.SdkTestSupport.eventNames;
import static com.fenlania.SdkTestSupport.loadPlacement;
import static com.fenlania.SdkTestSupport.posted;
import static com.fenlania.SdkTestSupport.startServerAndSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import TR.core.Sdk;
import TR.util.Prefs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.TapResearch;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyWallTest {
    private SurveyServer server;
    /**
     * Counts the calls of the dismissal listener passed to showSurveyWall.
     */
    private int dismissals;

    @Before
    public void startServer() throws Exception {
        server = startServerAndSdk();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ActivityController<SurveyActivity> startWall(PlacementCustomParameters parameters) {
        // Under Robolectric, showSurveyWall only records the started intent, so the activity is
        // built from it; setup returns it resumed.
        loadPlacement("wall").showSurveyWall(() -> dismissals++, parameters);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup();
    }

    private SurveyActivity openWall(PlacementCustomParameters parameters) {
        return startWall(parameters).get();
    }

    private static WebView webView(SurveyActivity activity) {
        // The WebView is the first child of mLayout; a popup window, when one is open, is added as
        // a second child.
        return (WebView) activity.mLayout.getChildAt(0);
    }

    private static WebViewClient client(SurveyActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static AlertDialog backOnAnotherHost(SurveyActivity activity) {
        // Loading a page on another host first is what makes the back key ask before leaving.
        webView(activity).loadUrl("http://elsewhere.example/page");
        activity.onBackPressed();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pressContinue(AlertDialog dialog) {
        // The negative button is the one that continues the survey.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs what the click posted, such as the reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void surveyWallLoadsTheOfferAndPolls() throws Exception {
        PlacementCustomParameters parameters = new PlacementCustomParameters();
        parameters.addParameter(new PlacementCustomParameters.PlacementParameter.Builder().key("user").value("42").build());
        ActivityController<SurveyActivity> wall = startWall(parameters);
        SurveyActivity activity = wall.get();

        // pass_through_values is the custom parameters' JSON encoded as Base64 without line
        // breaks; the whole object, such as {"user":"42"}, is encoded as one string.
        String encoded = Base64.encodeToString(parameters.toJson().toString().getBytes(), Base64.NO_WRAP);
        // The wall URL carries the offer id, the session id as asid, the SDK version and the
        // encoded parameters, in that order.
        assertEquals(server.base() + "/survey?offer=offer-1&asid=" + Sdk.getInstance().getSession().getId()
                        + "&version=2.5.18&pass_through_values=" + encoded,
                shadowOf(webView(activity)).getLastLoadedUrl());
        // The first load sends a Referer header along with the request.
        assertEquals("www.survey-vendor.example", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("Referer"));
        // A progress dialog shows while the page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Surveys", activity.getActionBar().getTitle().toString());

        // Polling starts once the wall is shown, with the offer id in the body.
        await(() -> server.posts.stream().anyMatch(p -> p.startsWith("POST polls ") && p.contains("offer-1")));
        assertEquals("offer-1", posted(server, "polls").get(0).getString("offer_id"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The wall runs for ten seconds and is then paused and stopped before thirty more seconds
        // pass. The test expects two polls in all, so the stopped wall must not keep polling.
        wall.pause().stop();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // loadPlacement waits for a full request round trip, which gives any poll already sent
        // time to be recorded before the count.
        loadPlacement("wall");
        assertEquals(2, posted(server, "polls").size());
    }

    @Test
    public void recreatedWallKeepsItsCustomParameters() throws Exception {
        // recreate destroys and rebuilds the activity, and the rebuilt wall's URL must still end
        // with the same encoded parameters.
        SurveyActivity activity = startWall(PlacementCustomParameters.fromMap(Collections.singletonMap("user", "42")))
                .recreate().get();
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().endsWith("&pass_through_values="
                + Base64.encodeToString("{\"user\":\"42\"}".getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void unknownPlacementNeverCallsBackAndNoIdentifierCloses() {
        boolean[] called = new boolean[1];
        // An unknown placement never reaches the listener.
        TapResearch.getInstance().initPlacement("unknown", p -> called[0] = true);
        // Loading "wall" here serves as a wait, so the check below runs after the looper has had
        // time to handle a reply for the unknown one.
        loadPlacement("wall");
        assertFalse(called[0]);

        // An intent with no placement identifier makes the wall finish at once.
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheSurveyHostClosesPopupThenDismissesOnce() {
        SurveyActivity activity = openWall(null);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // The WebViewTransport in the message is how onCreateWindow hands back the new popup
        // WebView, which becomes a second child of mLayout.
        message.obj = webView(activity).new WebViewTransport();
        shadowOf(webView(activity)).getWebChromeClient().onCreateWindow(webView(activity), false, true, message);
        assertEquals(2, activity.mLayout.getChildCount());

        // The first back press closes the popup and leaves the wall open.
        activity.onBackPressed();
        assertEquals(1, activity.mLayout.getChildCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The extra back press after finishing must not call the dismissal listener a second time.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, dismissals);
        // Dismissing resets the stored identifier to an empty string.
        assertEquals("", Prefs.loadIdentifier(activity));
    }

    @Test
    public void backElsewhereAsksToAbandonAndContinueReloads() {
        SurveyActivity activity = openWall(null);
        String offerUrl = shadowOf(webView(activity)).getLastLoadedUrl();

        AlertDialog dialog = backOnAnotherHost(activity);
        // These are the dialog's texts; the neutral button is the one that leaves.
        assertEquals("Leave the survey?", shadowOf(dialog).getTitle().toString());
        assertEquals("Your answers so far will be lost.", shadowOf(dialog).getMessage().toString());
        assertEquals("Leave", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        pressContinue(dialog);

        // Continue reloads the offer URL, and the wall neither finishes nor reports a dismissal.
        assertEquals(offerUrl, shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertEquals(0, dismissals);
    }

    @Test
    public void preEntrySetsTheCookieThatContinueResumesWith() throws Exception {
        SurveyActivity activity = openWall(null);
        String entry = server.base() + "/entry?cp=abc";
        // A pre-entry URL carries the identifier and the encoded entry URL, here cp_identifier=abc
        // with an entry URL ending in /entry?cp=abc.
        String preEntry = server.base() + "/sdk_pre_entry?cp_identifier=abc&entry_url=" + URLEncoder.encode(entry, "UTF-8");

        // The client takes over the pre-entry URL: it loads the decoded entry URL and stores the
        // identifier as a cookie for "localhost", the host the test reads it back from.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), preEntry));
        assertEquals(entry, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("cp_identifier=abc", CookieManager.getInstance().getCookie("localhost"));

        SurveyActivity reopened = openWall(null);
        // With the cookie set, continue on a reopened wall resumes at the entry URL instead of the
        // offer URL.
        pressContinue(backOnAnotherHost(reopened));
        assertEquals(entry, shadowOf(webView(reopened)).getLastLoadedUrl());

        // An empty identifier in the cookie still yields an entry URL, with cp left empty.
        CookieManager.getInstance().setCookie("localhost", "cp_identifier=");
        SurveyActivity emptyCookie = openWall(null);
        pressContinue(backOnAnotherHost(emptyCookie));
        assertEquals(server.base() + "/entry?cp=", shadowOf(webView(emptyCookie)).getLastLoadedUrl());
    }

    @Test
    public void statusCallbacksGoToTheConfiguredHost() {
        SurveyActivity activity = openWall(null);
        // A status_cb URL on any host is redirected to the configured host, keeping the same path
        // and query.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://elsewhere.example/status_cb?s=done"));
        assertEquals(server.base() + "/status_cb?s=done", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void progressHidesWhenThePageFinishesOrAfterFifteenSeconds() {
        SurveyActivity activity = openWall(null);
        // A finished page hides the progress dialog.
        client(activity).onPageFinished(webView(activity), webView(activity).getUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity = openWall(null);
        // Without onPageFinished, the dialog still shows at 14 s and is hidden at 15 s.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuReloadsAndRotates() {
        SurveyActivity activity = openWall(null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Menu.FIRST is the reload item, and Menu.FIRST + 1 turns the screen to landscape.
        activity.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        activity.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void loadErrorOnTheReloadedSurveyClosesAndIsReported() throws Exception {
        SurveyActivity activity = openWall(null);
        // An error for a URL other than the page being shown is reported but does not close the
        // wall.
        client(activity).onReceivedError(webView(activity), -2, "host lookup", "http://elsewhere.example/x");
        assertFalse(activity.isFinishing());

        pressContinue(backOnAnotherHost(activity));
        // An error for the page currently shown, here the reloaded offer, closes the wall.
        client(activity).onReceivedError(webView(activity), -2, "host lookup", webView(activity).getUrl());
        assertTrue(activity.isFinishing());

        // Both errors are reported, each with its own survey_error event, and the first report
        // keeps its failing URL.
        await(() -> posted(server, "error_reports").size() == 2 && eventNames(server).size() == 2);
        assertEquals(Collections.nCopies(2, "survey_error"), eventNames(server));
        assertEquals("http://elsewhere.example/x", posted(server, "error_reports").get(0).getString("failing_url"));
    }

    @Test
    public void httpErrorIsReported() throws Exception {
        SurveyActivity activity = openWall(null);
        // A minimal request standing for a main-frame GET of a missing page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://elsewhere.example/missing"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        client(activity).onReceivedHttpError(webView(activity), request,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));

        await(() -> posted(server, "error_reports").size() == 1);
        // The report carries the HTTP status code and its reason phrase.
        assertEquals(404, posted(server, "error_reports").get(0).getInt("code"));
        assertEquals("Not Found", posted(server, "error_reports").get(0).getString("description"));
    }

    @Test
    public void goneRendererClosesTheWall() {
        SurveyActivity crashed = openWall(null);
        // A gone renderer closes the wall whether the detail is null or reports no crash.
        client(crashed).onRenderProcessGone(webView(crashed), null);
        assertTrue(crashed.isFinishing());

        SurveyActivity activity = openWall(null);
        client(activity).onRenderProcessGone(webView(activity), new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        assertTrue(activity.isFinishing());
    }
}
