/*
 * Checks the running Android API level: 23 (M) and up, and 26 (O) and up.
 */
package TR.util;

import android.os.Build;

public final class ApiSupport {
    private ApiSupport() {
    }

    public static boolean supportsHttpErrors() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsRenderProcessGone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
