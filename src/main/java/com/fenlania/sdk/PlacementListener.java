/*
 * Callback handed to initPlacement that receives the loaded placement.
 */
package com.fenlania.sdk;

import TR.model.Placement;

/**
 * Hears of a placement once it is loaded.
 */
public interface PlacementListener {
    void onPlacementReady(Placement placement);
}
