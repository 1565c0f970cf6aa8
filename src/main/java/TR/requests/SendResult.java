/*
 * Pairs a request with its outcome status; the queue builds one per attempt and hands it to the
 * callback.
 */
package TR.requests;

/**
 * A request that was sent, and the HTTP status it got (-1 when none came).
 */
public class SendResult {
    private final Request request;
    private final int status;

    public SendResult(Request request, int status) {
        this.request = request;
        this.status = status;
    }

    public Request getRequest() {
        return request;
    }

    public int getStatus() {
        return status;
    }
}
