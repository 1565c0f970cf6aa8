/*
 * One process-wide configuration that the queue reads on every send, so a change affects later
 * requests only.
 */
package TR.util;

/**
 * Where the SDK finds its server. A host app may point it elsewhere, e.g. at "localhost:PORT".
 */
public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();
    private static final String DEFAULT_HOST = "www.survey-vendor.example";

    /**
     * Goes straight into the URL before "://", so give it without the separator, e.g. "http".
     */
    private String protocol = "https";
    private String customHost;
    private String referer;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        // The custom host wins whenever it is non-null, and it may include a port.
        return hasCustomHost() ? customHost : DEFAULT_HOST;
    }

    /**
     * A null host goes back to the default one.
     */
    public void setHost(String host) {
        customHost = host;
    }

    public boolean hasCustomHost() {
        return customHost != null;
    }

    /**
     * False until setReferer is called with a non-null value.
     */
    public boolean hasReferer() {
        return referer != null;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }
}
