/*
 * Shows a full-screen offer image and, when it is tapped, opens a placement's survey wall.
 * createIntent puts the placement, offer, custom parameters and listener in static fields before
 * the activity starts, and onCreate reads them back: it starts polling if a placement exists,
 * shows a centred spinner with loading text, and picks one offer page URL by device orientation.
 * loadImage fetches and decodes that image off the main thread, then posts showImage, which swaps
 * the loading views for the image and a close button. The close button and back both stop polling
 * and finish the activity.
 */
package com.fenlania.internal.activities.event;

import TR.core.Sdk;
import TR.polling.PollingController;
import TR.model.Offer;
import TR.model.Placement;
import TR.util.DeviceUtils;
import TR.util.EventLogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlania.R;
import com.fenlania.internal.TapEventManager;
import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.TapEventListener;
import com.fenlania.sdk.TapResearch;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener: its onTapEventOpened and onTapEventDismissed do the local
 * logging and teardown, while the caller's listener, kept in the event manager, is told separately
 * by the close button.
 */
public class EventActivity extends Activity implements TapEventListener {
    /**
     * Shared instance that holds the caller's listener from createIntent until the close button is
     * clicked.
     */
    private static final TapEventManager eventManager = TapEventManager.INSTANCE;
    /**
     * These fields are static, so values set by createIntent are read by the next instance's
     * onCreate, and a later createIntent call replaces them for every instance.
     */
    static Offer offer;
    static Placement placement;
    static PlacementCustomParameters customParameters;
    /**
     * Obtained in onCreate even without a placement; stopped on dismissal and on back.
     */
    private PollingController pollingController;
    private ImageView eventImage;
    private ProgressBar progressBar;
    private TextView loadingText;
    private RelativeLayout rootLayout;
    /**
     * Each set of layout parameters is built once per instance; the rules that place views are
     * added later, in onCreate for the centre and bottom-centre sets and in addCornerButton for
     * the corner set.
     */
    RelativeLayout.LayoutParams cornerParams =
            new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams centerParams =
            new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * No rules are added to this set, so the image fills the whole root layout.
     */
    RelativeLayout.LayoutParams fullParams =
            new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    RelativeLayout.LayoutParams bottomCenterParams =
            new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    /** Stores the event state statically and returns the intent that starts this activity. */
    public static Intent createIntent(
            Context context,
            Placement placement,
            TapEventListener tapEventListener,
            Offer offer,
            PlacementCustomParameters customParameters) {
        // The intent carries no extras; everything the activity needs goes through the static
        // fields set below, so this must run before the activity is started.
        Intent intent = new Intent(context, EventActivity.class);
        eventManager.setTapEventListener(tapEventListener);
        EventActivity.placement = placement;
        EventActivity.offer = offer;
        EventActivity.customParameters = customParameters;
        return intent;
    }

    /**
     * Downloads and decodes the image on a new single-thread executor, then hands the bitmap to
     * the main thread, since views may only be changed there.
     */
    private void loadImage(String imageUrl) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(
                () -> {
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        // decodeStream returns null for data it cannot decode without throwing, so
                        // that case does not reach the catch below.
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        handler.post(
                                () -> {
                                    eventImage.setImageBitmap(bitmap);
                                    if (eventImage != null) {
                                        showImage(eventImage);
                                    }
                                });
                    } catch (Exception e) {
                        // On any network or stream failure the error is logged against the current
                        // offer, and the spinner and loading text stay on screen.
                        EventLogger.logError(
                                EventActivity.offer, "interstitial_failed_to_load");
                        Log.e("Event Activity", String.valueOf(e.getMessage()));
                    }
                });
        // No further tasks are accepted, but the one already submitted still runs to the end.
        executor.shutdown();
    }

    /**
     * Replaces the loading views with the full-size image, adds a close button at the top right
     * and wires the tap that opens the survey wall.
     */
    private void showImage(ImageView eventImage) {
        rootLayout.removeView(progressBar);
        rootLayout.removeView(loadingText);

        rootLayout.addView(eventImage, fullParams);
        addCornerButton(CornerPosition.TOP_RIGHT, rootLayout);
        eventImage.setOnClickListener(
                v -> {
                    // With no placement to open, or while the spinner shows that it is opening,
                    // a tap does nothing.
                    if (placement == null || progressBar.getParent() != null) {
                        return;
                    }
                    // The open is logged before the placement is requested.
                    onTapEventOpened();

                    // Re-adding the spinner shows progress and also acts as the opening flag
                    // checked above, so further taps are ignored until the callback removes it.
                    rootLayout.addView(progressBar, centerParams);
                    TapResearch.getInstance()
                            .initPlacement(
                                    placement.getPlacementIdentifier(),
                                    p -> {
                                        // Once the placement is ready, the spinner goes, the
                                        // survey wall is shown with the stored custom parameters
                                        // and this activity finishes.
                                        rootLayout.removeView(progressBar);
                                        p.showSurveyWall(null, customParameters);
                                        finish();
                                    });
                });
        setContentView(rootLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new RelativeLayout(this);
        progressBar = new ProgressBar(this);
        loadingText = new TextView(this);
        eventImage = new ImageView(this);
        loadingText.setText(R.string.loading_tapresearch_event);
        // The polling controller is always created, so the stop() calls in dismiss and back
        // handling have an object even when no placement was given.
        this.pollingController = Sdk.getInstance().appContainer.pollingModule.getPollingController();

        // Polling runs only when a placement was supplied.
        if (placement != null) {
            // Polling is started first and then given the pages of the placement's offer.
            pollingController.start();
            pollingController.load(placement.getPlacementOffer().getPages());
        }

        centerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomCenterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(loadingText, bottomCenterParams);
        rootLayout.addView(progressBar, centerParams);
        setContentView(rootLayout);

        // Without an offer, or with a null or empty page list, the screen stays on the spinner and
        // loading text.
        if (offer == null) {
            return;
        }
        if (offer.getPages() == null || offer.getPages().isEmpty()) {
            return;
        }
        String url = null;
        // The result must be exactly "Portrait" or "Landscape"; any other value matches no case,
        // so no image loads.
        String orientation = DeviceUtils.getOrientation(this);
        // With two or more pages, index 0 is used in portrait and index 1 in landscape, and only
        // if that page's own orientation field is the matching lowercase word; for example, a
        // landscape device whose page 1 is marked "portrait" loads nothing. Pages after index 1
        // are never read.
        if (offer.getPages().size() > 1) {
            // First page is the portrait image, second the landscape one
            switch (orientation) {
                case "Portrait":
                    url = offer.getPages().get(0).getUrl();
                    if (url != null) {
                        if (Objects.equals(offer.getPages().get(0).getOrientation(), "portrait")) {
                            loadImage(url);
                        }
                    }
                    break;
                case "Landscape":
                    url = offer.getPages().get(1).getUrl();
                    if (url != null) {
                        if (Objects.equals(offer.getPages().get(1).getOrientation(), "landscape")) {
                            loadImage(url);
                        }
                    }
                    break;
            }
        } else {
            // A single page is loaded whatever its orientation field or the device's orientation.
            url = offer.getPages().get(0).getUrl();
            if (url != null) {
                loadImage(url);
            }
        }
    }

    /**
     * Builds a close button from the platform's cancel icon, puts it in the chosen corner of the
     * given layout and makes that layout the content view.
     */
    public void addCornerButton(CornerPosition position, RelativeLayout layout) {
        ImageButton cornerButton = new ImageButton(this);
        cornerButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        switch (position) {
            case TOP_LEFT:
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layout.addView(cornerButton, cornerParams);
                setContentView(layout);
                break;
            case TOP_RIGHT:
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layout.addView(cornerButton, cornerParams);
                setContentView(layout);
                break;
            case BOTTOM_LEFT:
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layout.addView(cornerButton, cornerParams);
                setContentView(layout);
                break;
            case BOTTOM_RIGHT:
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                cornerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layout.addView(cornerButton, cornerParams);
                setContentView(layout);
                break;
        }
        cornerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The caller's listener learns of the dismissal before this activity logs
                        // it, stops polling and closes.
                        eventManager.getTapEventListener().onTapEventDismissed();
                        onTapEventDismissed();
                    }
                });
    }

    /** Logs that the event was opened. */
    @Override
    public void onTapEventOpened() {
        // Nothing is logged when no offer was set.
        if (offer != null) {
            EventLogger.logEvent(offer, "interstitial_opened");
        }
    }

    /** Logs that the event was closed, stops polling and closes the activity. */
    @Override
    public void onTapEventDismissed() {
        // Without an offer nothing is logged, polling is not stopped and the activity stays open.
        if (offer != null) {
            EventLogger.logEvent(offer, "interstitial_closed");
            pollingController.stop();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Polling is stopped on back even when no offer was set, unlike onTapEventDismissed.
        super.onBackPressed();
        pollingController.stop();
        // The views are removed without requesting a new layout pass, as the activity is closing.
        rootLayout.removeAllViewsInLayout();
        finish();
    }

    /**
     * The corners addCornerButton can use; showImage only asks for TOP_RIGHT.
     */
    enum CornerPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
