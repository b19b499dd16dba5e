package com.welvevik.vkfree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import api.IntentFactory;

/**
 * The Application: holds the one app instance so code without a Context of its own can reach the
 * app context and resources.
 */
public class TheApp extends Application {
    private static TheApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TheApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** A screen whose shorter side is at least 600dp gets the tablet layout. */
    public static boolean isTablet() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Opens the login screen as a new task, so the screens behind it are gone. */
    public static void redirectToLogin(Activity activity) {
        Intent intent = IntentFactory.createLoginIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
