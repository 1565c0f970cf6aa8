/*
 * Callbacks for the tap-event screen opening and being dismissed.
 */
package com.fenlania.sdk;

public interface TapEventListener {
    void onTapEventOpened();

    void onTapEventDismissed();
}
