/*
 * Shared setup and query helpers for the Robolectric tests. startServerAndSdk must come first in a
 * test: it points SdkConfig at the server, configures the SDK and waits for its settings. await
 * drives the main looper so that callbacks posted by background work actually run. posted and
 * eventNames parse the records the server keeps of each POST.
 */
package com.fenlania;

import static org.robolectric.Shadows.shadowOf;

import TR.core.Sdk;
import TR.model.Placement;
import TR.util.SdkConfig;

import android.os.Looper;

import com.fenlania.sdk.TapResearch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SurveyServer;

/** Starts the server stand-in and configures the SDK against it, as a host app would. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static SurveyServer startServerAndSdk() throws IOException {
        SurveyServer server = new SurveyServer(0, Path.of("stubs/server/data"));
        // The host is set before configure, so the SDK's first requests, settings included,
        // already go to this server. base() includes the scheme, which is cut off here.
        SdkConfig.getInstance().setProtocol("http");
        SdkConfig.getInstance().setHost(server.base().substring("http://".length()));
        TapResearch.configure(RuntimeEnvironment.getApplication());
        // The method returns only once settings have arrived, so every test starts from a
        // configured SDK.
        await(() -> Sdk.getInstance().getSettings() != null);
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked on each round, so a condition that never holds fails after
            // about ten seconds instead of hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Posted callbacks run only when the looper is idled, and the short sleep lets
            // background threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Placement loadPlacement(String identifier) {
        Placement[] placement = new Placement[1];
        // The array lets the listener lambda store the placement. A placement that never loads
        // makes await time out.
        TapResearch.getInstance().initPlacement(identifier, p -> placement[0] = p);
        await(() -> placement[0] != null);
        return placement[0];
    }

    /** The bodies the server recorded for POSTs to the path, in order. */
    public static List<JSONObject> posted(SurveyServer server, String path) {
        List<JSONObject> bodies = new ArrayList<>();
        try {
            for (String record : server.posts) {
                // Records look like "POST <path> <json>". The trailing space keeps "events" from
                // matching a longer path that starts with it, and a body that is not valid JSON
                // fails the test.
                if (record.startsWith("POST " + path + " ")) {
                    bodies.add(new JSONObject(record.substring(("POST " + path + " ").length())));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return bodies;
    }

    /** The names of the events the server received, one event a request. */
    public static List<String> eventNames(SurveyServer server) {
        List<String> names = new ArrayList<>();
        for (JSONObject body : posted(server, "events")) {
            // Only the first event of each body is read, which fits one event per request. A body
            // without an events array would throw here.
            names.add(body.optJSONArray("events").optJSONObject(0).optString("name"));
        }
        return names;
    }
}
