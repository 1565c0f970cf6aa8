/*
 * Each request gets one of the two calls; onFailure covers non-2xx statuses and thrown exceptions
 * alike.
 */
package TR.network;

import TR.requests.SendResult;

import org.json.JSONObject;

/**
 * Told on the main thread how a request ended.
 */
public interface RequestCallback {
    void onSuccess(SendResult sendResult, JSONObject response);

    void onFailure(SendResult sendResult, Throwable throwable);
}
