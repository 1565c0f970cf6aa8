/*
 * A one-instance enum holding a single tap-event listener shared across the SDK. Setting it
 * replaces the previous listener, and get returns null until one is set.
 */
package com.fenlania.internal;

import com.fenlania.sdk.TapEventListener;

/**
 * Holds the listener of the tap event being shown.
 */
public enum TapEventManager {
    INSTANCE;

    private TapEventListener tapEventListener;

    public TapEventListener getTapEventListener() {
        return tapEventListener;
    }

    public void setTapEventListener(TapEventListener tapEventListener) {
        this.tapEventListener = tapEventListener;
    }
}
