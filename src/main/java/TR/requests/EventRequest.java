/*
 * Builds the whole POST body to "events" up front, and keeps the event list so the queue can track
 * which events are still pending.
 */
package TR.requests;

import TR.network.RequestCallback;
import TR.obvara.Event;

import com.fenlania.helpers.JsonHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts events to the server under a name.
 */
public class EventRequest extends Request {
    private final List<Event> events;

    public EventRequest(String name, List<Event> events, RequestCallback callback) {
        // body is static because the superclass constructor must run first; it gives {"name":
        // name, "events": [...]}, one object per event in list order.
        super("POST", "events", body(name, events), callback);
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }

    private static JSONObject body(String name, List<Event> events) {
        try {
            JSONArray array = new JSONArray();
            for (Event event : events) {
                array.put(new JsonHelper().toJson(event));
            }
            return new JSONObject().put("name", name).put("events", array);
        } catch (JSONException | IllegalAccessException e) {
            // A writing failure surfaces as an unchecked exception from the constructor, so no
            // request is made.
            throw new IllegalArgumentException("Events that can't be written as JSON", e);
        }
    }
}
