/*
 * Reduces the current configuration's orientation to two names; anything other than landscape,
 * including undefined, reads as "Portrait".
 */
package TR.util;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * "Landscape" or "Portrait", the names EventActivity picks an offer page by.
     */
    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
    }
}
