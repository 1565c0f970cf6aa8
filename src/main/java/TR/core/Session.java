/*
 * Stamps each session with its creation time in milliseconds; two sessions made in the same
 * millisecond share an id.
 */
package TR.core;

/**
 * One run of the SDK, identified by the time it began.
 */
public class Session {
    private final long id = System.currentTimeMillis();

    public long getId() {
        return id;
    }
}
