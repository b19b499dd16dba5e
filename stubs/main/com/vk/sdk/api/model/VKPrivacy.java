/*
 * Stand-in for the social network SDK (com.vk.sdk): who may see or comment on an album, as the API
 * gives it ({category} in current versions, a list of categories in older ones).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

/** A privacy setting: one of the predefined categories, or a custom list of people (no category). */
public class VKPrivacy {
    /** The predefined categories, in the order of the album form's privacy entries. */
    private static final String[] PREDEFINED = {"all", "friends", "friends_of_friends", "only_me"};

    private final String category;

    public VKPrivacy(String category) {
        this.category = category;
    }

    /** The setting of an API privacy value; null when the value is missing. */
    static VKPrivacy parse(Object value) {
        if (value instanceof JSONObject) {
            return new VKPrivacy(((JSONObject) value).optString("category", null));
        }
        if (value instanceof JSONArray) {
            return new VKPrivacy(((JSONArray) value).optString(0, null));
        }
        return null;
    }

    /** The predefined category, or null for a custom list of people. */
    public String getPrivacySetting() {
        return position(category) >= 0 ? category : null;
    }

    /** The entry of the predefined category; a custom setting is the entry after them. */
    public int getPredefinedPrivacyPos() {
        int position = position(category);
        return position >= 0 ? position : PREDEFINED.length;
    }

    /** The predefined category at the form's entry pos, or def for any other entry. */
    public static String getPrivacyStringByPos(int pos, String def) {
        return pos >= 0 && pos < PREDEFINED.length ? PREDEFINED[pos] : def;
    }

    private static int position(String category) {
        for (int i = 0; i < PREDEFINED.length; i++) {
            if (PREDEFINED[i].equals(category)) {
                return i;
            }
        }
        return -1;
    }

    static void write(Parcel dest, VKPrivacy privacy) {
        dest.writeInt(privacy != null ? 1 : 0);
        dest.writeString(privacy != null ? privacy.category : null);
    }

    static VKPrivacy read(Parcel in) {
        boolean present = in.readInt() != 0;
        String category = in.readString();
        return present ? new VKPrivacy(category) : null;
    }
}
