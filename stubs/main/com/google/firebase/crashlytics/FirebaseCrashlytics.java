// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, a cloud
// service that can't be reached here); only the members the app calls.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporting. With no service to send to, recorded exceptions go to the log.
 */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * Records a non-fatal exception: prints its stack trace. A null is ignored with a warning.
     */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        throwable.printStackTrace();
    }
}
