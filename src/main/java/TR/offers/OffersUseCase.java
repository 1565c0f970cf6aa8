/*
 * The offer cache is written only inside the success callback, which runs on the main thread, and
 * is read by getOffer.
 */
package TR.offers;

import TR.model.Offer;
import TR.model.Placement;
import TR.network.RequestCallback;
import TR.network.RequestQueue;
import TR.requests.Request;
import TR.requests.SendResult;
import TR.util.Log2;

import com.fenlania.sdk.PlacementListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads placements from the server and keeps the offer of each by its placement identifier.
 */
public class OffersUseCase {
    private final RequestQueue requestQueue;
    private final Map<String, Offer> offers = new HashMap<>();

    public OffersUseCase(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * Tells the listener, on the main thread, of the loaded placement; a failure is only logged.
     */
    public void loadPlacement(String placementIdentifier, PlacementListener listener) {
        // The identifier is appended unencoded: "home" requests "placements/home".
        requestQueue.enqueue(new Request("GET", "placements/" + placementIdentifier, null, new RequestCallback() {
            @Override
            public void onSuccess(SendResult result, JSONObject response) {
                Placement placement = new Placement(response);
                // A later load of the same identifier replaces the entry; a placement without an
                // offer stores null.
                offers.put(placementIdentifier, placement.getPlacementOffer());
                listener.onPlacementReady(placement);
            }

            @Override
            public void onFailure(SendResult result, Throwable throwable) {
                // The listener is never told of a failure, so a caller waiting on it hears
                // nothing.
                Log2.error("Can't load the placement " + placementIdentifier + ": " + throwable.getMessage());
            }
        }));
    }

    public Offer getOffer(String placementIdentifier) {
        // Null both for an identifier never loaded successfully and for a placement that had no
        // offer.
        return offers.get(placementIdentifier);
    }
}
