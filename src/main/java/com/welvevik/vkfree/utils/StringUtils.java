package com.welvevik.vkfree.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * The values the remote config answers with until it has fetched its own: one entry per key the
     * app reads from it, and it reads none yet.
     */
    public static Map<String, Object> getRemoteConfigDefaults() {
        return new HashMap<>();
    }
}
