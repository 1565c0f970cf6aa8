/*
 * Turns a report into JSON and posts it through the shared queue with no callback, so delivery
 * results are never seen.
 */
package TR.reports;

import TR.network.RequestQueue;
import TR.requests.Request;
import TR.util.Log2;

import com.fenlania.helpers.JsonHelper;

import org.json.JSONException;

/**
 * Posts error reports to the server.
 */
public class ErrorReportsService {
    private final RequestQueue requestQueue;

    public ErrorReportsService(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void submit(WebViewErrorReport report) {
        try {
            requestQueue.enqueue(new Request("POST", "error_reports", new JsonHelper().toJson(report), null));
        } catch (JSONException | IllegalAccessException e) {
            // A report that can't be written is dropped after logging.
            Log2.error("Can't write the error report: " + e.getMessage());
        }
    }
}
