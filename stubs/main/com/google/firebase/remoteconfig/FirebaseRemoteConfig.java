// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, a
// cloud service that can't be reached here); only the members the app calls.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote configuration with no server: the in-app defaults are the only values, and a fetch makes
 * them the active ones.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Replaces the in-app default values. The returned task has already succeeded.
     */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        if (defaultsMap != null) {
            defaults.putAll(defaultsMap);
        }
        return Tasks.forResult(null);
    }

    /**
     * Keeps the settings (the app passes its remote.RemoteSettings). The returned task has already
     * succeeded.
     */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        return Tasks.forResult(null);
    }

    /**
     * With no server to fetch from, activates the defaults. The task completes at once; its result
     * is true when this call changed the active values, false when they were already active.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = !active.equals(defaults);
        if (changed) {
            active.clear();
            active.putAll(defaults);
        }
        return Tasks.forResult(changed);
    }

    /**
     * The active value of a key, else its default; false when it has neither. A string value is
     * true when it reads "true", "1", "yes" or "on", as the library's conversion has it.
     */
    public synchronized boolean getBoolean(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value).trim().toLowerCase(java.util.Locale.ROOT);
        return text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("on");
    }
}
