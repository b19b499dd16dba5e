// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a cloud
// service that can't be reached here); only the members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Push messaging. No push service is reachable, so no registration token can be had.
 */
public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The device's push token: a task that has failed, as the library's does when the push
     * service can't be reached.
     */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
