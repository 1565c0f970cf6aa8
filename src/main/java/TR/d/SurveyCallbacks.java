/*
 * Keeps one listener for the whole process in an eagerly made singleton; setting a new listener
 * replaces the old one, and it reads as null until set.
 */
package TR.d;

import com.fenlania.sdk.SurveyListener;

/**
 * Holds the listener of the survey wall being shown.
 */
public final class SurveyCallbacks {
    private static final SurveyCallbacks INSTANCE = new SurveyCallbacks();
    private SurveyListener listener;

    private SurveyCallbacks() {
    }

    public static SurveyCallbacks getInstance() {
        return INSTANCE;
    }

    public SurveyListener getListener() {
        return listener;
    }

    public void setListener(SurveyListener listener) {
        this.listener = listener;
    }
}
