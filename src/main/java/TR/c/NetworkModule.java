/*
 * Owns the one request queue that the whole container shares.
 */
package TR.c;

import TR.network.RequestQueue;

public class NetworkModule {
    private final RequestQueue requestQueue = new RequestQueue();

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
