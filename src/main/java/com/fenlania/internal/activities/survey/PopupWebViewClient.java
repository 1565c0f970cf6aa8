/*
 * Keeps the hosting activity's action bar title in step with the page that a popup WebView
 * finishes loading.
 */
package com.fenlania.internal.activities.survey;

import android.app.ActionBar;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of a popup window over the survey: the action bar shows the popup page's title.
 */
public class PopupWebViewClient extends WebViewClient {
    private final Activity activity;

    PopupWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // getActionBar returns null when the activity's theme has no action bar, and the title is
        // then left alone.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(view.getTitle());
        }
    }
}
