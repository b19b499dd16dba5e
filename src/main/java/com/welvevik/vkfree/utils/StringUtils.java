package com.welvevik.vkfree.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * The values the remote config answers with until it has fetched its own: one entry per key the
     * app reads from it.
     */
    public static Map<String, Object> getRemoteConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(KEY_BOT_CHAT_AVAILABLE, false);
        return defaults;
    }

    /** Remote config key: whether the settings offer the chat with the bot. */
    private static final String KEY_BOT_CHAT_AVAILABLE = "bot_chat_available";

    /** Whether the remote config offers the chat with the bot (off unless it says so). */
    public static boolean isBotChatAvailable() {
        return FirebaseRemoteConfig.getInstance().getBoolean(KEY_BOT_CHAT_AVAILABLE);
    }

    /** Whether the two strings are equal; two nulls are equal, a null and a string are not. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A remote config flag: its value among the remote config values, or defaultValue when the
     * key has none (or holds no boolean).
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = getRemoteConfigDefaults().get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
