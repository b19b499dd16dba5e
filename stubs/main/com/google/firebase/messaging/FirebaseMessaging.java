// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a cloud
// service that can't be reached here); only the members the app calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.welvevik.vkfree.TheApp;

import java.util.UUID;

/**
 * Push messaging. No push service is reachable, so no message arrives; the registration token is made
 * on this device, once per install, as the service's would be, and kept until the app's data is cleared.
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

    /** The device's push token, as a completed task. */
    public synchronized Task<String> getToken() {
        SharedPreferences prefs = TheApp.getContext().getSharedPreferences("fcm", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
