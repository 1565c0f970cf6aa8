/*
 * Holds the activity it was made for, set once at construction.
 */
package TR.f;

import android.app.Activity;

/**
 * The object a survey page sees as "Android".
 */
public class JavascriptBridge {
    private final Activity activity;

    public JavascriptBridge(Activity activity) {
        this.activity = activity;
    }
}
