/*
 * Schedules itself on the main looper: each run writes the controller's @JsonKey fields, offer_id
 * and pages, as a POST body to "polls" and reschedules itself, while start and stop add or remove
 * that one pending run. Set the offer and pages before start; later changes show up in the next
 * poll.
 */
package TR.polling;

import TR.model.Offer;
import TR.network.RequestQueue;
import TR.requests.Request;
import TR.util.Log2;

import android.os.Handler;
import android.os.Looper;

import com.fenlania.helpers.JsonHelper;
import com.fenlania.helpers.JsonKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While started, tells the server every 10 s which offer and pages are on screen.
 */
public class PollingController {
    private static final long INTERVAL_MILLIS = 10_000;

    private final RequestQueue requestQueue;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @JsonKey("offer_id")
    private String offerId;
    @JsonKey("pages")
    private List<Offer.Page> pages = new ArrayList<>();

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject body = new JsonHelper().toJson(PollingController.this);
                // No callback, so poll outcomes are ignored.
                requestQueue.enqueue(new Request("POST", "polls", body, null));
            } catch (JSONException | IllegalAccessException e) {
                Log2.error("Can't write the poll: " + e.getMessage());
            }
            // Rescheduled even when writing failed, so one bad poll does not end the loop; the
            // next run comes 10 s after this one ends, not at a fixed rate.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public PollingController(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void load(List<Offer.Page> pages) {
        // Keeps the caller's list, not a copy.
        this.pages = pages;
    }

    /**
     * The first poll goes out from the main looper's next turn, after the caller has set the
     * offer and pages.
     */
    public void start() {
        // Removing first means calling start twice still leaves a single loop.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void stop() {
        handler.removeCallbacks(poll);
    }
}
