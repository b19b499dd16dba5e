/*
 * Stand-in for the social network SDK (com.vk.sdk): the API access token of the signed-in user,
 * kept in the app's preferences.
 */
package com.vk.sdk;

import android.content.SharedPreferences;

public class VKAccessToken {
    public String accessToken;
    public String userId;

    public static VKAccessToken createToken(String accessToken, String userId) {
        VKAccessToken token = new VKAccessToken();
        token.accessToken = accessToken;
        token.userId = userId;
        return token;
    }

    /** The stored token, or null when nobody is signed in. */
    public static VKAccessToken currentToken() {
        SharedPreferences prefs = VKSdk.preferences();
        String accessToken = prefs.getString("vk.access_token", null);
        if (accessToken == null) {
            return null;
        }
        return createToken(accessToken, prefs.getString("vk.user_id", null));
    }

    void save() {
        VKSdk.preferences().edit()
                .putString("vk.access_token", accessToken)
                .putString("vk.user_id", userId)
                .commit();
    }

    static void remove() {
        VKSdk.preferences().edit().remove("vk.access_token").remove("vk.user_id").commit();
    }
}
