/*
 * Connects a WebView to the survey presenter. Navigation and page start and finish callbacks are
 * forwarded to the presenter, which decides loading and progress handling. Load errors and HTTP
 * errors become WebViewErrorReport submissions built from the presenter's last URL, offer URL and
 * cp identifier; load errors also queue a SurveyErrorEvent. A dead render process makes the
 * hosting activity destroy the WebView.
 */
package com.fenlania.internal.activities.survey;

import TR.core.Sdk;
import TR.obvara.SurveyErrorEvent;
import TR.reports.WebViewErrorReport;
import TR.util.ApiSupport;
import TR.util.Log2;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class SurveyWebViewClient extends WebViewClient {

    private final SurveyContract.SurveyPresenter presenter;

    /**
     * Supplies the application context for error reports and destroys the WebView when its
     * renderer dies.
     */
    private SurveyActivity activity;


    SurveyWebViewClient(SurveyContract.SurveyPresenter presenter, SurveyActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    /**
     * With no known cp identifier, the event is sent with an empty string instead.
     */
    private void reportLoadError(int error, String description, String failingUrl) {
        Log2.debug(String.format("Error description %s - code %d", description, error));

        SurveyErrorEvent eventError;

        if (presenter.getCpIdentifier() != null)
            eventError = new SurveyErrorEvent(presenter.getCpIdentifier(), failingUrl, error, description);
        else
            eventError = new SurveyErrorEvent("", failingUrl, error, description);

        Sdk.getInstance().appContainer.eventTracker.queueEvent(eventError);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad) {
         // The presenter returns true for almost every URL and loads it through the view itself,
         // so the WebView rarely navigates on its own.
         boolean shouldOverride = presenter.shouldOverrideUrlLoading(urlToLoad);
        Log2.debug("WebView ShouldOverride: " + urlToLoad +"override is "+ shouldOverride);
        return shouldOverride;
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

        super.onPageStarted(webView, url, favicon);

        if (presenter != null) {
            presenter.onPageStarted(url);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        if (presenter == null) {
            return;
        }

        // An HTTP error is treated as a finished page so the presenter's redirect and progress
        // bookkeeping still runs. The report is built only where ApiSupport allows it.
        presenter.onPageFinished(view.getUrl());

        if (ApiSupport.supportsHttpErrors()) {
            WebViewErrorReport report = new WebViewErrorReport(activity.getApplicationContext(),
                    presenter.getLastUrl(),
                    presenter.buildOfferUrl(),
                    request.getUrl().toString(),
                    presenter.getCpIdentifier(),
                    errorResponse.getReasonPhrase(),
                    errorResponse.getStatusCode());

            Sdk.getInstance().appContainer.errorReports.get().submit(report);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

        if (presenter == null) {
            return;
        }

        // Closes the screen if the initial survey load failed, then reports the failure both as an
        // error report and as a queued survey event.
        presenter.finishOnUrl(webView.getUrl());
        WebViewErrorReport report = new WebViewErrorReport(activity.getApplicationContext(),
                presenter.getLastUrl(),
                presenter.buildOfferUrl(),
                failingUrl,
                presenter.getCpIdentifier(),
                description,
                errorCode);

        Sdk.getInstance().appContainer.errorReports.get().submit(report);
        reportLoadError(errorCode, description, failingUrl);
    }


    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Defers to the default WebViewClient handling, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Log2.debug("WebView onPageFinished: " + url);

        if (presenter != null) {
            // The WebView's current URL is passed instead of the callback's url argument.
            presenter.onPageFinished(view.getUrl());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(@Nullable WebView view, @Nullable RenderProcessGoneDetail detail) {
        if (!ApiSupport.supportsRenderProcessGone()) {
            Log2.info("RenderProcessGone non supported SDK version");
            return true;
        }

        // Either way the dead WebView is destroyed and the screen closes, as returning true
        // requires. A system kill (didCrash false) and a crash, or a null detail, log differently.
        if (detail != null && detail.didCrash() == false) {
            Log2.info("System killed the WebView rendering process to reclaim memory. Recreating...");
        } else {
            Log2.info("The WebView Rendering process died on his own");
        }
        // Returning true below tells the system the dead renderer was handled, so the WebView must
        // not be used afterwards.
        activity.destroyWebView(true);

        return true;
    }
}
