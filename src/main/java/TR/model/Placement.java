/*
 * Parses a placement and its optional offer from the server's JSON, and launches the survey screen
 * for it.
 */
package TR.model;

import TR.core.Sdk;

import android.content.Context;
import android.content.Intent;

import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.SurveyListener;

import org.json.JSONObject;

/**
 * A place in the host app where surveys are offered, read from the server's JSON.
 */
public class Placement {
    private final String placementIdentifier;
    private final Offer placementOffer;

    public Placement(JSONObject json) {
        placementIdentifier = json.optString("placement_identifier", null);
        JSONObject offer = json.optJSONObject("offer");
        // A missing "offer" object leaves the offer null, which callers must handle.
        placementOffer = offer == null ? null : new Offer(offer);
    }

    public String getPlacementIdentifier() {
        return placementIdentifier;
    }

    public Offer getPlacementOffer() {
        return placementOffer;
    }

    public void showSurveyWall(SurveyListener listener, PlacementCustomParameters parameters) {
        // Requires Sdk.init to have run; getInstance is null before that.
        Sdk sdk = Sdk.getInstance();
        // Recorded on the SDK, so getCrashReportInfo carries this placement from now on.
        sdk.setPlacementIdentifier(placementIdentifier);
        Context context = sdk.getContext();
        Intent intent = SurveyActivity.getIntent(context, this, listener, parameters);
        // The context is the application context, not an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
