package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.welvevik.vkfree.TheApp;

/**
 * The app's settings, kept in its preferences. Setters take a second flag: true writes at once
 * (commit), false in the background (apply).
 */
public class AppSettings {
    /** Keys under these prefixes live for one run of the app and are cleared at its start. */
    private static final String SESSION_FLAG = "session.flag.";
    private static final String SESSION_STATE = "session.state.";
    /** The version of the settings' layout; migrateSettings brings older ones up to it. */
    private static final int SETTINGS_VERSION = 1;

    private static SharedPreferences prefs() {
        return TheApp.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void save(SharedPreferences.Editor editor, boolean now) {
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static String getAccountId() {
        return prefs().getString("account_id", null);
    }

    public static String getPinCode() {
        return prefs().getString("pin_code", null);
    }

    public static String getPushToken() {
        return prefs().getString("push_token", null);
    }

    public static void setPushToken(String token, boolean now) {
        save(prefs().edit().putString("push_token", token), now);
    }

    public static int getThemeIndex() {
        return prefs().getInt("theme_index", 0);
    }

    /** 0 syncs the data once a day at the start. */
    public static int getSyncMode() {
        return prefs().getInt("sync_mode", 0);
    }

    public static long getLastSyncTime() {
        return prefs().getLong("last_sync_time", 0);
    }

    public static void setLastSyncTime(long time) {
        save(prefs().edit().putLong("last_sync_time", time), true);
    }

    public static void setUserId(String userId, boolean now) {
        save(prefs().edit().putString("user_id", userId), now);
    }

    /** The "do not show again" choice of the invisible-mode warning. */
    public static void setDialogEnabled(boolean enabled, boolean now) {
        save(prefs().edit().putBoolean("invisible_warning", enabled), now);
    }

    /** The web session's cookies, as the web pages last left them. */
    public static String getCookies() {
        return prefs().getString("cookies", null);
    }

    public static void setCookies(String cookies, boolean now) {
        save(prefs().edit().putString("cookies", cookies), now);
    }

    public static void updateLaunchCount() {
        save(prefs().edit().putInt("launch_count", prefs().getInt("launch_count", 0) + 1), true);
    }

    public static void updateLastLaunchTime() {
        save(prefs().edit().putLong("last_launch_time", System.currentTimeMillis()), true);
    }

    /** Records the installed version; an update keeps the one it replaced. */
    public static void checkAppVersion() {
        int current;
        try {
            Context context = TheApp.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = info.versionCode;
        } catch (Exception e) {
            return;
        }
        int stored = prefs().getInt("app_version", 0);
        if (stored != current) {
            save(prefs().edit().putInt("previous_app_version", stored).putInt("app_version", current), true);
        }
    }

    /** Writes the default of each setting the app reads that has no value yet. */
    public static void checkDefaults() {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        if (!p.contains("theme_index")) {
            editor.putInt("theme_index", 0);
        }
        if (!p.contains("sync_mode")) {
            editor.putInt("sync_mode", 0);
        }
        if (!p.contains("invisible_warning")) {
            editor.putBoolean("invisible_warning", true);
        }
        save(editor, true);
    }

    /** Brings settings written by an older version up to the current layout. */
    public static void migrateSettings() {
        if (prefs().getInt("settings_version", 0) < SETTINGS_VERSION) {
            save(prefs().edit().putInt("settings_version", SETTINGS_VERSION), true);
        }
    }

    public static void resetSessionFlags() {
        removePrefix(SESSION_FLAG);
    }

    public static void resetSessionState() {
        removePrefix(SESSION_STATE);
    }

    private static void removePrefix(String prefix) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        for (String key : p.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        save(editor, true);
    }
}
