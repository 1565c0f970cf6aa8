/*
 * Builds each service once and hands all of them the same queue, so their requests are sent in one
 * order on one thread.
 */
package TR.b;

import TR.c.NetworkModule;
import TR.c.OffersModule;
import TR.c.PollingModule;
import TR.obvara.EventManager;
import TR.reports.ErrorReportsService;

import java.util.function.Supplier;

/**
 * The SDK's services, made once by Sdk, all sending through one request queue.
 */
public class AppContainer {
    /**
     * Field initializers run top to bottom, so this must stay first: every line below reads its
     * queue while constructing.
     */
    public final NetworkModule network = new NetworkModule();
    public final EventManager eventTracker = new EventManager(network.getRequestQueue());
    public final OffersModule offersModule = new OffersModule(network.getRequestQueue());
    public final PollingModule pollingModule = new PollingModule(network.getRequestQueue());
    private final ErrorReportsService errorReportsService = new ErrorReportsService(network.getRequestQueue());
    /**
     * Always hands out the same service instance made on the line above.
     */
    public final Supplier<ErrorReportsService> errorReports = () -> errorReportsService;
}
