package util;

import android.app.Activity;

import com.welvevik.reader.R;

import api.IntentFactory;

/**
 * Shows an error message over a screen.
 */
public class ErrorHandler {
    public static void showError(Activity activity, String message) {
        activity.startActivity(IntentFactory.createErrorIntent(activity.getString(R.string.title_error), message));
    }
}
