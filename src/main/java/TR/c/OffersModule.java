/*
 * Holds the single offers use case for the container, so every caller shares its cache of loaded
 * offers.
 */
package TR.c;

import TR.network.RequestQueue;
import TR.offers.OffersUseCase;

public class OffersModule {
    private final OffersUseCase offersUseCase;

    public OffersModule(RequestQueue requestQueue) {
        offersUseCase = new OffersUseCase(requestQueue);
    }

    public OffersUseCase getOffersUseCase() {
        return offersUseCase;
    }
}
