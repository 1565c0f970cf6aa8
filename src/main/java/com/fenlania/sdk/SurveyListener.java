/*
 * Callback that is told when the survey wall is dismissed.
 */
package com.fenlania.sdk;

public interface SurveyListener {
    void onSurveyWallDismissed();
}
