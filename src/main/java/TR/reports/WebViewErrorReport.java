/*
 * Copies everything it needs at construction; the package name is read from the context then, so
 * no Context is kept. The @JsonKey names are the keys each field goes under.
 */
package TR.reports;

import android.content.Context;

import com.fenlania.helpers.JsonKey;

/**
 * A page of the survey wall that failed to load, as the error reports service sends it.
 */
public class WebViewErrorReport {
    @JsonKey("app_package")
    private final String appPackage;
    @JsonKey("last_url")
    private final String lastUrl;
    @JsonKey("offer_url")
    private final String offerUrl;
    @JsonKey("failing_url")
    private final String failingUrl;
    @JsonKey("cp_identifier")
    private final String cpIdentifier;
    @JsonKey("description")
    private final String description;
    @JsonKey("code")
    private final int code;

    public WebViewErrorReport(Context context, String lastUrl, String offerUrl, String failingUrl,
                              String cpIdentifier, String description, int code) {
        // Requires a non-null context; only its package name is used.
        this.appPackage = context.getPackageName();
        this.lastUrl = lastUrl;
        this.offerUrl = offerUrl;
        this.failingUrl = failingUrl;
        this.cpIdentifier = cpIdentifier;
        this.description = description;
        this.code = code;
    }
}
