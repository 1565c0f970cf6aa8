/*
 * Robolectric tests of EventActivity, the screen that shows an offer's image with a close button.
 * Each test loads a placement from the SurveyServer and builds the activity from createIntent with
 * a listener that records its callbacks in heard. It then inspects the direct children of the root
 * view and the events the server received. logged renders each event as "name data", so a whole
 * event can be matched as one string.
 */
package com.fenlania.internal.activities.event;

import static com.fenlania.SdkTestSupport.await;
import static com.fenlania.SdkTestSupport.loadPlacement;
import static com.fenlania.SdkTestSupport.posted;
import static com.fenlania.SdkTestSupport.startServerAndSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import TR.model.Offer;
import TR.model.Placement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.TapEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
    private SurveyServer server;
    /**
     * Holds callback names in the order the activity called them.
     */
    private final List<String> heard = new ArrayList<>();
    private final TapEventListener listener = new TapEventListener() {
        @Override
        public void onTapEventOpened() {
            heard.add("opened");
        }

        @Override
        public void onTapEventDismissed() {
            heard.add("dismissed");
        }
    };

    @Before
    public void startServer() throws Exception {
        server = startServerAndSdk();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity show(Placement placement, Offer offer) {
        Intent intent = EventActivity.createIntent(RuntimeEnvironment.getApplication(), placement, listener, offer, null);
        // setup runs the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns the first direct child of the root that is an instance of type, or null; nested
     * views are not searched. ImageButton extends ImageView, so asking for ImageView returns
     * whichever comes first, and the tests rely on the image coming before the close button.
     */
    private static <T extends View> T child(Activity activity, Class<T> type) {
        for (int i = 0; i < root(activity).getChildCount(); i++) {
            if (type.isInstance(root(activity).getChildAt(i))) {
                return type.cast(root(activity).getChildAt(i));
            }
        }
        return null;
    }

    private List<String> logged() {
        List<String> names = new ArrayList<>();
        for (JSONObject body : posted(server, "events")) {
            JSONObject event = body.optJSONArray("events").optJSONObject(0);
            // For example, closing offer-1 is rendered as log
            // {"offer_id":"offer-1","event":"interstitial_closed"}.
            names.add(event.optString("name") + " " + event.optString("data"));
        }
        return names;
    }

    private Activity showWall() {
        Placement placement = loadPlacement("wall");
        Activity activity = show(placement, placement.getPlacementOffer());
        // The close button is what marks the page as shown, and the assertions that follow expect
        // the image to be set by then.
        await(() -> child(activity, ImageButton.class) != null);
        return activity;
    }

    @Test
    public void imageForTheOrientationThenCloseLogsAndFinishes() {
        Activity activity = showWall();
        BitmapDrawable image = (BitmapDrawable) child(activity, ImageView.class).getDrawable();
        // The portrait page's image is 40 px tall while the landscape test expects 30, so the
        // height shows which page was picked.
        assertEquals(40, image.getBitmap().getHeight());
        // Once the image is shown, no spinner remains.
        assertEquals(null, child(activity, ProgressBar.class));

        child(activity, ImageButton.class).performClick();
        // Close calls only onTapEventDismissed, finishes the activity, and logs
        // interstitial_closed for the offer.
        assertEquals(List.of("dismissed"), heard);
        assertTrue(activity.isFinishing());
        await(() -> logged().contains("log {\"offer_id\":\"offer-1\",\"event\":\"interstitial_closed\"}"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheLandscapePage() {
        Activity activity = showWall();
        assertEquals(30, ((BitmapDrawable) child(activity, ImageView.class).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void tappingTheImageOpensTheSurveyWallOnce() {
        // With no placement, tapping the image starts nothing and the activity stays open.
        Activity withoutPlacement = show(null, loadPlacement("wall").getPlacementOffer());
        await(() -> child(withoutPlacement, ImageButton.class) != null);
        child(withoutPlacement, ImageView.class).performClick();
        assertFalse(withoutPlacement.isFinishing());

        Activity activity = showWall();
        child(activity, ImageView.class).performClick();
        // The second tap must not start a second wall; only one started activity is recorded
        // below.
        child(activity, ImageView.class).performClick();
        await(activity::isFinishing);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        // null here shows that no further activity was started, including by the placement-less
        // tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        await(() -> logged().contains("log {\"offer_id\":\"offer-1\",\"event\":\"interstitial_opened\"}"));
    }

    @Test
    public void imageThatFailsToLoadIsLoggedAndTheSpinnerStays() throws Exception {
        Placement placement = loadPlacement("wall");
        // This offer has one page whose image URL does not exist on the server.
        Offer broken = new Offer(new JSONObject().put("id", "offer-2")
                .put("pages", new org.json.JSONArray().put(new JSONObject().put("url", server.base() + "/images/none.png"))));
        Activity activity = show(placement, broken);

        await(() -> logged().contains("log {\"offer_id\":\"offer-2\",\"error\":\"interstitial_failed_to_load\"}"));
        assertTrue(child(activity, ProgressBar.class) != null);
        // On a failed load, the error is logged with the offer id, and the spinner and its
        // "Loading…" text stay up.
        assertEquals("Loading…", child(activity, TextView.class).getText().toString());

        // An offer with no pages also leaves the spinner showing.
        Activity noPages = show(placement, new Offer(new JSONObject().put("id", "offer-3").put("pages", new org.json.JSONArray())));
        assertTrue(child(noPages, ProgressBar.class) != null);
    }
}
