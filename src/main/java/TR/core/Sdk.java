/*
 * Keeps the process-wide state behind a static instance that init sets. init builds the container,
 * whose queue fetches the settings; the answer is stored when it arrives on the main thread, so
 * until then the title, colors and preview flag read as null or false. The analytics and
 * crash-report maps are rebuilt on every call from the device, the session and the current
 * placement.
 */
package TR.core;

import TR.b.AppContainer;
import TR.network.RequestCallback;
import TR.requests.Request;
import TR.requests.SendResult;
import TR.util.Log2;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SDK's state: its container, the session, the settings from the server and the placement
 * being shown. Null until the host app configures the SDK.
 */
public class Sdk {
    public static final String VERSION = "2.5.18";
    private static Sdk instance;

    public final AppContainer appContainer;
    private final Context context;
    /**
     * Replaced, never mutated, by clearSession; analytics extras built afterwards carry the new
     * session's id.
     */
    private Session session = new Session();
    private JSONObject settings;
    private String placementIdentifier;

    private Sdk(Context context) {
        // Only the application context is held, so an Activity passed to init is not kept alive by
        // the SDK.
        this.context = context.getApplicationContext();
        this.appContainer = new AppContainer();
    }

    public static Sdk getInstance() {
        return instance;
    }

    /**
     * Creates the SDK for this app and asks the server for its settings.
     */
    public static void init(Context context) {
        Sdk sdk = new Sdk(context);
        // Set before the settings request goes out; each call replaces the instance with a fresh
        // container and queue, and earlier settings are not carried over.
        instance = sdk;
        sdk.appContainer.network.getRequestQueue().enqueue(new Request("GET", "settings", null, new RequestCallback() {
            @Override
            public void onSuccess(SendResult result, JSONObject response) {
                sdk.settings = response;
            }

            @Override
            public void onFailure(SendResult result, Throwable throwable) {
                Log2.error("Can't load the settings: " + throwable.getMessage());
            }
        }));
    }

    public Context getContext() {
        return context;
    }

    public Session getSession() {
        return session;
    }

    public void clearSession() {
        session = new Session();
    }

    public JSONObject getSettings() {
        return settings;
    }

    public String getTitle() {
        return settings == null ? null : settings.optString("title", null);
    }

    public Integer getTitleColor() {
        return color("title_color");
    }

    public Integer getBackgroundColor() {
        return color("background_color");
    }

    private Integer color(String key) {
        String value = settings == null ? null : settings.optString(key, null);
        // Color.parseColor throws IllegalArgumentException for a string it can't read; "#FF0000"
        // gives 0xFFFF0000, which is -65536.
        return value == null ? null : Color.parseColor(value);
    }

    public boolean isPreview() {
        return settings != null && settings.optBoolean("preview");
    }

    public void setPlacementIdentifier(String placementIdentifier) {
        this.placementIdentifier = placementIdentifier;
    }

    public HashMap<String, String> getAnalyticsInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("sdk_version", VERSION);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("device_model", Build.MODEL);
        info.put("app_package", context.getPackageName());
        return info;
    }

    public HashMap<String, String> getAnalyticsExtras() {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("session_id", String.valueOf(session.getId()));
        return extras;
    }

    public HashMap<String, String> getCrashReportInfo() {
        // Starts from a fresh analytics map, so adding the placement here touches no other
        // caller's map; the identifier is null until a survey wall has been shown.
        HashMap<String, String> info = getAnalyticsInfo();
        info.put("placement_identifier", placementIdentifier);
        return info;
    }
}
