/*
 * An immutable description of one call; the queue reads its four fields when it sends.
 */
package TR.requests;

import TR.network.RequestCallback;

import org.json.JSONObject;

/**
 * A call to the server: the method, the path below the server's base URL, an optional JSON body
 * and the callback that hears how it ended.
 */
public class Request {
    private final String method;
    private final String path;
    /**
     * May be null: the queue then sends no payload and no Content-Type.
     */
    private final JSONObject body;
    /**
     * May be null, in which case the outcome is never reported.
     */
    private final RequestCallback callback;

    public Request(String method, String path, JSONObject body, RequestCallback callback) {
        this.method = method;
        this.path = path;
        this.body = body;
        this.callback = callback;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getBody() {
        return body;
    }

    public RequestCallback getCallback() {
        return callback;
    }
}
