package util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvevik.vkfree.TheApp;

/**
 * Reports what the user does to the analytics service: an event with the way it happened.
 */
public class Analytics {
    public static void logEvent(String event) {
        FirebaseAnalytics.getInstance(TheApp.getContext()).logEvent(event, new Bundle());
    }

    public static void logEvent(String event, String method) {
        Bundle params = new Bundle();
        params.putString("method", method);
        FirebaseAnalytics.getInstance(TheApp.getContext()).logEvent(event, params);
    }
}
