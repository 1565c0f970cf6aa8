/*
 * Hands out polling controllers bound to the shared queue; each caller owns its controller and
 * must start and stop it.
 */
package TR.c;

import TR.network.RequestQueue;
import TR.polling.PollingController;

public class PollingModule {
    private final RequestQueue requestQueue;

    public PollingModule(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * A new controller on each call, so each screen polls for its own offer.
     */
    public PollingController getPollingController() {
        return new PollingController(requestQueue);
    }
}
