package com.welvevik.vkfree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import api.ApiRequests;
import net.NetworkProvider;
import vigo.sdk.o0_2;
import api.IntentFactory;
import settings.AppSettings;
import util.Logger;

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

    private static final NetworkProvider networkProvider = new NetworkProvider();

    public static NetworkProvider getNetworkProvider() {
        return networkProvider;
    }

    /** A playback session of the quality SDK (a stand-in) for a player. */
    public static o0_2 createVigoSession() {
        return new o0_2();
    }

    /** The DateUtils fields a date is shown in: with its year when that is not this year's. */
    public static int getTimeBase(long millis) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.setTimeInMillis(millis);
        boolean thisYear = date.get(java.util.Calendar.YEAR) == java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        return android.text.format.DateUtils.FORMAT_ABBREV_ALL | (thisYear ? 0 : android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    }

    /** A screen whose shorter side is at least 600dp gets the tablet layout. */
    public static boolean isTablet() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The app's language is written right to left (its configuration's layout direction). */
    public static boolean isRtl() {
        return instance.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Opens the login screen as a new task, so the screens behind it are gone. */
    public static void redirectToLogin(Activity activity) {
        Intent intent = IntentFactory.createLoginIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** A layout with room for two panes: a screen at least 720dp wide. */
    public static boolean isWideLayout() {
        return instance.getResources().getConfiguration().screenWidthDp >= 720;
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    /** A small screen, under 360dp on its shorter side, gets the compact rows. */
    public static boolean isCompactMode() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    /** The classic design keeps the drawer's items in one list (side menu mode 0). */
    public static boolean isClassicDesign() {
        return AppSettings.getSideMenuMode() == 0;
    }

    /** The side menu shows on screens where the drawer isn't open for good. */
    public static boolean isSideMenuAvailable() {
        return !isWideLayout();
    }

    /** Dark themes are the indexes from 16 on (ThemeUtils). */
    public static boolean isDarkTheme() {
        return AppSettings.getThemeIndex() >= 16;
    }

    public static boolean isLightTheme() {
        return !isDarkTheme();
    }

    /** The day theme's hours matter while the automatic night mode is on; otherwise a theme is picked. */
    public static boolean isDayThemeAvailable() {
        return isAutoNightMode();
    }

    public static boolean isAutoNightMode() {
        return AppSettings.isNightModeEnabled();
    }

    /** Applies a changed theme to an open screen by building it again. */
    public static void applyTheme(Activity activity) {
        activity.recreate();
    }

    /** Starts the app again from its launcher, after a change only a new start applies. */
    public static void restart(Activity activity) {
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The server's clock against this device's: their difference is kept for dates the app sends. */
    public static void setServerTime(long serverTime, long localTime) {
        AppSettings.setServerTimeDelta(serverTime - localTime, false);
    }

    /** Drops what was loaded for the account that is left (before switching). */
    public static void clearAccountData() {
        ApiRequests.reset();
    }

    /** Loads the data of the account switched to. */
    public static void reloadAccountData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiRequests.getInstance().loadData();
                } catch (Exception e) {
                    Logger.error(128, e, "account data");
                }
            }
        }).start();
    }

    /** Readies the signed-in app for its main screen: loads the session's data when this run has none yet. */
    public static void initialize() {
        if (ApiRequests.getInstance().getCachedData().isEmpty()) {
            reloadAccountData();
        }
    }

    /** The signed-in user's profile changed: what was loaded of it is stale. */
    public static void onProfileChanged() {
        ApiRequests.reset();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The time now, in milliseconds since the epoch. */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** How a date is shown: the time for today, the day and month for earlier days. */
    public static int getDateStyle(long millis) {
        return android.text.format.DateUtils.isToday(millis) ? android.text.format.DateUtils.FORMAT_SHOW_TIME
                : android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
    }
}
