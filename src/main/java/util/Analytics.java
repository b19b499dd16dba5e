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

    /** An event with a number that goes with it (a type, an index). */
    public static void logEvent(String event, int value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        FirebaseAnalytics.getInstance(TheApp.getContext()).logEvent(event, params);
    }

    /** An event with the number it carries, such as the index of the option picked. */
    public static void logEventWithValue(String event, int value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        FirebaseAnalytics.getInstance(TheApp.getContext()).logEvent(event, params);
    }

    public static Analytics getInstance() {
        return new Analytics();
    }

    /** The signed-in user's gender as the API gives it (1 female, 2 male, 0 not given). */
    public int getGender() {
        com.vk.sdk.api.model.VKApiUserFull user = api.ApiRequests.getInstance().getCurrentUser();
        return user != null ? user.sex : 0;
    }
}
