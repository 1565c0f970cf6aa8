/*
 * Requires Sdk.init; logEvent and logError differ only in the key the name goes under inside the
 * event's data.
 */
package TR.util;

import TR.core.Sdk;
import TR.model.Offer;
import TR.obvara.EventFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends "log" events about an offer through the SDK's event manager.
 */
public final class EventLogger {
    private EventLogger() {
    }

    public static void logEvent(Offer offer, String name) {
        log(offer, "event", name);
    }

    public static void logError(Offer offer, String name) {
        log(offer, "error", name);
    }

    private static void log(Offer offer, String kind, String name) {
        try {
            // For an offer with id "o1", logEvent(offer, "opened") gives
            // {"offer_id":"o1","event":"opened"}; logError uses "error" as the key.
            String data = new JSONObject().put("offer_id", offer.getId()).put(kind, name).toString();
            Sdk.getInstance().appContainer.eventTracker.queueEvent(new EventFactory("log").setData(data).create());
        } catch (JSONException e) {
            Log2.error("Can't log " + name + ": " + e.getMessage());
        }
    }
}
