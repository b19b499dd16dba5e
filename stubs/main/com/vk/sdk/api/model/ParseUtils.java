/*
 * Stand-in for the social network SDK (com.vk.sdk): helpers that read the API's JSON values.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values the API writes in more than one form.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /** The ints of a JSON array (items that are not numbers read as 0); null for a null array. */
    public static int[] parseIntArray(JSONArray from) {
        if (from == null) {
            return null;
        }
        int[] result = new int[from.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = from.optInt(i);
        }
        return result;
    }

    /**
     * A flag, which the API gives as 0/1 in most objects and as true/false in some; false when the
     * key is absent.
     */
    static boolean parseBoolean(JSONObject from, String name) {
        Object value = from.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    /** A string value, or null when the key is absent or null. */
    static String optString(JSONObject from, String name) {
        return from.isNull(name) ? null : from.optString(name);
    }
}
