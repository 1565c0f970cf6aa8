/*
 * Builds a dialog holding only a spinner; it is not shown, so the caller shows and dismisses it.
 */
package TR.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public final class DialogFactory {
    private DialogFactory() {
    }

    public static Dialog createProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        return dialog;
    }
}
