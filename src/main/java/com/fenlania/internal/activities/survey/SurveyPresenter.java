/*
 * Drives a survey WebView. It looks up the offer for a placement, builds the starting URL and
 * decides how each navigation is handled. loadSurvey gets the cp identifier back from a cookie
 * when it is unknown, then loads either the decoded entry URL with that identifier filled in or a
 * freshly built offer URL. shouldOverrideUrlLoading intercepts links: it unwraps pre-entry URLs,
 * rewrites status callbacks for a custom host, queues error events for navigation away from the
 * survey and loads the result through the view. The loading, isFirstLoad and redirected flags,
 * updated by the page callbacks, decide when the progress dialog is hidden.
 */
package com.fenlania.internal.activities.survey;

import TR.core.Sdk;
import TR.obvara.SurveyErrorEvent;
import TR.model.Offer;
import TR.offers.OffersUseCase;
import TR.polling.PollingController;
import TR.util.Log2;
import TR.util.SdkConfig;
import TR.util.UrlUtils;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlania.sdk.PlacementCustomParameters;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SurveyPresenter implements SurveyContract.SurveyPresenter {


    /**
     * Stays null when the first constructor receives a null view; most methods then dereference it
     * unguarded.
     */
    private SurveyContract.SurveyView view;

    private Offer offer;

    /**
     * Comes from a pre-entry URL or the offer host's cookie, is cleared on ordinary survey
     * navigation, and is attached to error events while set.
     */
    private String cpIdentifier;

    /**
     * True from loadSurvey until a survey-domain page finishes loading; while true, finishOnUrl
     * may close the screen.
     */
    private boolean loading = false;
    private boolean isFirstLoad = true;
    private boolean redirected = false;
    /**
     * The last URL loaded through shouldOverrideUrlLoading, which error reports include.
     */
    private String lastUrl;

    private PlacementCustomParameters customParameters;

    private PollingController pollingController;


    /**
     * The polling controller is stored before the null-view check, but offer and custom parameters
     * are not, so an early return leaves both null.
     */
    public SurveyPresenter(SurveyContract.SurveyView view, String placementId, PlacementCustomParameters customParameters, OffersUseCase offersUseCase, PollingController pollingController) {

        this.pollingController = pollingController;

        if (view == null) {
            Log2.error("View is null. Could not initialize the SurveyPresenter.");
            return;
        }

        this.view = view;

        if (offersUseCase != null) {
            offer = offersUseCase.getOffer(placementId);
        } else {
            Log2.error("SDK is not injected properly");

        }

        if (offer == null) {
            Log2.error("Can't pull the offer from the session manager");
        } else {
            // Polling starts only once an offer was found, and it is tagged with that offer's id.
            if (pollingController != null) {
                pollingController.start();
                pollingController.setOfferId(offer.getId());
            }
        }

        this.customParameters = customParameters;
    }

    /**
     * This constructor sets no polling controller or custom parameters, so notifyDone does nothing
     * and built offer URLs carry no pass-through values.
     */
    public SurveyPresenter(SurveyContract.SurveyView view, Offer offer) {
        this.view = view;
        this.offer = offer;

    }


    private String rewriteHost(@NonNull String url) {
        String domain = null;
        String protocol = null;
        int port = -1;
        try {
            URL urlObject = new URL(url);

            domain = urlObject.getHost();
            protocol = urlObject.getProtocol();
            port = urlObject.getPort();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (domain != null && protocol != null) {
            String hostUrl = "";
            if (port == -1) {
                hostUrl = protocol + "://" + domain;
            } else {
                hostUrl = protocol + "://" + domain + ":" + port;
            }

            return url.replace(hostUrl, SdkConfig.getInstance().getProtocol() + "://" + SdkConfig.getInstance().getHost());
        }
        return url;

    }

    private void handlePreEntry(String url) {

        Map<String, String> params = UrlUtils.getQueryParameters(url);

        // The value is also written as a cookie on the offer host, so a later loadSurvey can read
        // it back.
        cpIdentifier = params.get("cp_identifier");

        view.setCookie(URI.create(offer.getOfferUrl()).getHost(), "cp_identifier=" + cpIdentifier);

        String entryUrl= params.get("entry_url");
        if(entryUrl!= null){
            // Turns any spaces in the extracted entry URL into plus signs before the view loads
            // it.
            entryUrl= entryUrl.replace(' ','+');
        }
        view.loadUrl(entryUrl);
    }

    /**
     * The entry URL is stored URL-encoded, so it is decoded first. With a known identifier the
     * {CP_IDENTIFIER} placeholder is filled in, for example ...id%3D{CP_IDENTIFIER} with abc
     * becomes ...id=abc. Without one, the built offer URL is used instead.
     */
    private String buildLoadUrl(){
        String offerUrl = null;
        try {
            offerUrl = URLDecoder.decode(offer.getEntryUrl(), "UTF-8");


            if(offerUrl!= null && cpIdentifier != null){
                try {
                    offerUrl = offerUrl.replace("{CP_IDENTIFIER}", cpIdentifier);
                    return offerUrl;
                }catch (Exception ignored){ }

            }
            offerUrl = buildOfferUrl();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If decoding fails, the raw encoded entry URL is loaded as it is.
            offerUrl = offer.getEntryUrl();

        }
        return offerUrl;
    }

    private void hideProgressIfDone(@NonNull String loadingUrl) {

        boolean isSurveyUrl = isSurveyUrl(loadingUrl);

        // During the initial load only a survey-domain page ends loading, so pages from other
        // hosts leave the dialog up. Once loading is false, any page hides it.
        if (loading && !isSurveyUrl) {

            return;
        }

        if (loading) {
            loading = false;
        }

        if (view != null) {

            view.hideProgressDialog();
        }
    }

    @Override
    public void finishOnUrl(String url) {
        // buildLoadUrl is recomputed here, so the screen closes only when the failing URL equals
        // what loadSurvey would load now.
        if(loading && url.equals(buildLoadUrl())){
            view.finish();
        }
    }

    @Override
    public String getLastUrl(){
        return lastUrl;
    }

    @Override
    public void notifyDone(){
        if (pollingController != null)
            pollingController.stop();
    }

    @Override
    public String getCpIdentifier(){
        return cpIdentifier;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Status callbacks are sent to the configured host when a custom host is set;
        // pre-entry URLs are handled separately.

        Log2.debug("WebView ShouldOverride: " + url);
        Log2.debug("cpid is - "+ cpIdentifier);

        if (SdkConfig.getInstance().hasCustomHost()) {
            // A status callback already pointing at the configured host is left as it is.
            if (url.contains(SdkConfig.getInstance().getHost()) == false && url.contains("status_cb")) {
                url = rewriteHost(url);
            }
        }

        if (!TextUtils.isEmpty(url) && isSurveyUrl(url)) {
            if (url.contains("sdk_pre_entry")) {
                handlePreEntry(url);
                // Returning here skips lastUrl and the redirect bookkeeping; handlePreEntry loads
                // the unwrapped entry URL itself.
                return true;
            }else{
                if (url.contains("?tid=")) {
                    if (offer == null) {
                        // Without an offer the WebView is left to load this URL by itself.
                        return false;
                    }
                    if (offer.getOfferUrl().contains("/pre_entry?")) {
                        // Recording this URL as the entry URL makes later buildLoadUrl calls, such
                        // as the one in finishOnUrl, use it.
                        offer.setEntryUrl(url);
                    }
                }
                cpIdentifier=null;
            }


        } else{
            // Leaving the survey domain while an identifier is known counts as a survey error.
            if(cpIdentifier!= null){
                SurveyErrorEvent eventError = new SurveyErrorEvent(cpIdentifier, url);
                Sdk.getInstance().appContainer.eventTracker.queueEvent(eventError);
            }

        }
        // Any intercepted navigation after the first marks a redirect; onPageFinished consumes the
        // flag.
        if(!isFirstLoad) {
            Log2.debug("Webview Should Override - redirect true");
            redirected = true;
        }

        lastUrl = url;

        if (view != null) {

            view.loadUrl(url);
        }

        isFirstLoad = false;
        // Apart from the offer-null case, the WebView never loads the URL itself; the presenter
        // loads it through the view.
        return true;
    }


    @Override
    public void onPageStarted(String url) {
        isFirstLoad = false;

        if (isSurveyUrl(url)) {
            if (url.contains("status_cb")) {
                view.showProgressDialog();
            }
        }

        Log2.debug("Webview started loading: " + url);
    }

    @Override
    public String buildOfferUrl() {
        long asid = Sdk.getInstance().getSession().getId();

        if(offer != null && offer.getOfferUrl() != null) {
            String offerUrl=offer.getOfferUrl();

            offerUrl+= String.format(Locale.getDefault(), "&asid=%d&version=%s", asid, Sdk.VERSION);

            if(Sdk.getInstance().isPreview()){
                String previewParam = offerUrl.contains("?") ? "&preview=true" : "?preview=true";

                offerUrl+=previewParam;
            }

            if(customParameters != null){
                JSONObject jsonObject= customParameters.toJson();
                if(jsonObject != null){

                    // The custom parameters travel as Base64 of their JSON. NO_WRAP keeps line
                    // breaks out of the URL.
                    String encodedValue= Base64.encodeToString(jsonObject.toString().getBytes(),
                            Base64.NO_WRAP);

                    offerUrl += String.format(Locale.getDefault(), "&pass_through_values=%s", encodedValue);

                }
            }

            Log2.debug(String.format("offer url length - %d, OfferUrl - %s", offerUrl.length(), offerUrl));

            return offerUrl;
        }

        return null;
    }

    /**
     * Null, empty or unparsable strings are never survey URLs. With a custom host and loaded
     * settings, the URL host must be a substring of the configured host, and a hostless URL
     * counts. Otherwise hostless URLs and the default domain and its subdomains count.
     */
    @Override
    public boolean isSurveyUrl(@Nullable String url) {
        if(url != null){
            try {

                if (url.length() <= 0) {
                    return false;
                }

                // Normalized before parsing so that a parse failure is reported as
                // IllegalArgumentException and caught below.
                url = UrlUtils.normalize(url);

                String host = URI.create(url).getHost();
                if (host!=null){
                    // replaceAll treats the pattern as a regex, so www plus any following
                    // character is removed wherever it occurs.
                    host = host.replaceAll("www.", "");
                }

                if (SdkConfig.getInstance().hasCustomHost() && Sdk.getInstance().getSettings() != null) {
                    if (host != null){
                        return SdkConfig.getInstance().getHost().contains(host);
                    }
                    return true;
                }

                return (host == null || host.equals("tapresearch.com") || host.endsWith(".tapresearch.com"));

            } catch (IllegalArgumentException e) {
                Log2.debug("A non url string ", e);
                return false;
            }
        }else
            return false;

    }

    @Override
    public void loadSurvey() {
        loading = true;

        view.showProgressDialog();
        if(cpIdentifier ==null) {
            // Cookies arrive as name=value pairs joined by semicolons. The first pair containing
            // cp_identifier wins, and its value is everything after the first equals sign, so
            // cp_identifier=x=9 yields x=9.
            String cookieString = view.getCookie(URI.create(offer.getOfferUrl()).getHost());

            if (cookieString != null) {

                for (String cookie : cookieString.split(";")) {
                    if (cookie.contains("cp_identifier")) {
                        cpIdentifier = cookie.split("=", 2)[1];
                        break;
                    }
                }
            }
        }

        view.loadUrl(buildLoadUrl());


    }

    @Override
    public String getOfferParam(@NonNull String key){
        // Needs a non-null offer.
        return offer.getParam(key);
    }

    @Override
    public void onPageFinished(String url){
        // Without a pending redirect, the page counts as a first load and may hide the progress
        // dialog. A pending redirect is only cleared here, leaving the dialog up for the next
        // load.
        if(!redirected  ){
            isFirstLoad=true;
        }
        if(!isFirstLoad || redirected )
        {
            redirected = false;
        }else
            hideProgressIfDone(url);


    }
}
