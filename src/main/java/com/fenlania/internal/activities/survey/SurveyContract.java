package com.fenlania.internal.activities.survey;

import android.content.Intent;

import com.fenlania.sdk.PlacementCustomParameters;

/**
 * This contract is used between the Activity/View, which does all the interaction with things
 * that need a context, like presenting UI, and the presenter, which controls all the back
 * and forth transactions between the server, the listeners, and the loaded URL.
 * <p> It's also used as a safeguard, so just in case the implementation in the presenter
 * differs from what the presenter is expecting, or vice versa, the contract will not
 * compile; all the methods strictly contracted.
 */
public interface SurveyContract {


    // Define the view interface
    interface SurveyView {
        /**
         * These are the calls the presenter makes on the Activity. finish and startActivity are
         * provided by Activity itself.
         */
        void initPresenter(String palcementIdentifier, PlacementCustomParameters placementCustomParameters);
        void showProgressDialog();
        void hideProgressDialog();
        void loadUrl(String url);
        String getCookie(String url);
        void setCookie(String url, String value);
        void finish();
        void startActivity(Intent intent);

    }

    // Define the presenter interface
    interface SurveyPresenter {
        void finishOnUrl(String url);
        /**
         * The Activity calls this on back to choose between closing and showing the abandon
         * dialog. A null from buildOfferUrl makes the Activity finish.
         */
        boolean isSurveyUrl(String url);
        boolean shouldOverrideUrlLoading(String url);
        void onPageStarted(String url);
        void onPageFinished(String url);
        String buildOfferUrl();
        void notifyDone();
        void loadSurvey();
        String getOfferParam(String param);
        String getCpIdentifier();
        String getLastUrl();
    }
}
