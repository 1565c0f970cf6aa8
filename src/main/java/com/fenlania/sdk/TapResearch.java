/*
 * Static front of the SDK. configure hands the context to Sdk.init, and initPlacement goes through
 * the Sdk's app container to the offers use case. The single instance is created eagerly and holds
 * no state, so all state lives behind Sdk.
 */
package com.fenlania.sdk;

import TR.core.Sdk;

import android.content.Context;

/**
 * The SDK's entry: a host app calls {@link #configure(Context)} first, then loads placements.
 */
public final class TapResearch {
    private static final TapResearch INSTANCE = new TapResearch();

    private TapResearch() {
    }

    /**
     * Starts the SDK for this app and loads its settings from the server.
     */
    public static void configure(Context context) {
        Sdk.init(context);
    }

    public static TapResearch getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the placement and hands it to the listener on the main thread. A placement that
     * can't be loaded is logged and the listener is not called.
     */
    public void initPlacement(String placementIdentifier, PlacementListener listener) {
        // Sdk.getInstance() must already be set up by configure, because the container is read
        // straight from it.
        Sdk.getInstance().appContainer.offersModule.getOffersUseCase().loadPlacement(placementIdentifier, listener);
    }
}
