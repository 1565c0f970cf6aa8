/*
 * A runnable example of the host-app path from start to end. It configures the SDK, points it at a
 * server, loads the "wall" placement and shows its survey wall with one custom parameter. Under
 * Robolectric a started activity is only recorded, so the test picks up the recorded intent,
 * builds SurveyActivity itself, and prints the URL its WebView loaded.
 */
package com.fenlania;

import static com.fenlania.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import TR.util.SdkConfig;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.TapResearch;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short host app, run under Robolectric against a running server stand-in (see README):
 * mvn test -Dtest=ExampleHost -Dhost=localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void showSurveyWall() throws Exception {
        TapResearch.configure(RuntimeEnvironment.getApplication());
        SdkConfig.getInstance().setProtocol("http");
        // The host is read from the "host" system property, with a default when it is unset.
        SdkConfig.getInstance().setHost(System.getProperty("host", "localhost:8080"));
        PlacementCustomParameters parameters = PlacementCustomParameters.fromMap(Map.of("user", "42"));
        TapResearch.getInstance().initPlacement("wall", placement -> placement.showSurveyWall(
                () -> System.out.println("survey wall dismissed"), parameters));

        // A one-element array lets the lambda hand the intent out, since a lambda can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        SurveyActivity wall = Robolectric.buildActivity(SurveyActivity.class, started[0]).setup().get();
        // The WebView sits in the first child of the first child of the content view.
        WebView webView = (WebView) ((FrameLayout) ((FrameLayout) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("Survey wall loads: " + shadowOf(webView).getLastLoadedUrl());
    }
}
