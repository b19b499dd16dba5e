/*
 * Stand-in for the social network SDK (com.vk.sdk): keeps the access token and the current user
 * id in the app's preferences, opens the sign-in screen and hands its token back. The API's base
 * URL is a setting ("vk.api_base_url"), so a run can point the app at another server.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.vk.sdk.api.VKError;
import com.welvevik.vkfree.TheApp;

public class VKSdk {
    public static final String API_VERSION = "5.131";
    public static final String DEFAULT_API_BASE_URL = "https://api.vk.ru";
    /** The request code of the sign-in screen. */
    public static final int LOGIN_REQUEST_CODE = 0xAD0C;

    static SharedPreferences preferences() {
        return TheApp.getContext().getSharedPreferences("vk_sdk", Context.MODE_PRIVATE);
    }

    public static String getApiBaseUrl() {
        return preferences().getString("vk.api_base_url", DEFAULT_API_BASE_URL);
    }

    public static void setApiBaseUrl(String url) {
        preferences().edit().putString("vk.api_base_url", url).commit();
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void saveTokenToSharedPreferences(VKAccessToken token) {
        token.save();
    }

    public static void setCurrentUserId(String userId) {
        preferences().edit().putString("vk.current_user_id", userId).commit();
    }

    public static void logout(Context context) {
        VKAccessToken.remove();
        preferences().edit().remove("vk.current_user_id").commit();
    }

    /** Signs the given user out, when that user's token is the stored one. */
    public static void logout(String userId) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null && userId != null && userId.equals(token.userId)) {
            logout(TheApp.getContext());
        }
    }

    /** Opens the sign-in screen for the fragment; its result comes back to onActivityResult. */
    public static void login(Fragment fragment, boolean revoke, String... scope) {
        Intent intent = new Intent(fragment.getActivity(), VKServiceActivity.class);
        intent.putExtra(VKServiceActivity.EXTRA_SCOPE, scope);
        intent.putExtra(VKServiceActivity.EXTRA_REVOKE, revoke);
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Takes the sign-in screen's result: an OK result with a token stores it and calls onResult,
     * a cancel calls onError with VK_CANCELED. Returns false for other request codes.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        return processActivityResult(resultCode, data, callback);
    }

    /** Takes the result of a sign-in or validation screen, whatever its request code. */
    public static boolean processActivityResult(int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(VKServiceActivity.EXTRA_TOKEN) != null) {
            VKAccessToken token = VKAccessToken.createToken(data.getStringExtra(VKServiceActivity.EXTRA_TOKEN),
                    data.getStringExtra(VKServiceActivity.EXTRA_USER_ID));
            token.save();
            callback.onResult(token);
        } else {
            VKError error = new VKError(VKError.VK_CANCELED);
            if (data != null) {
                error.errorMessage = data.getStringExtra(VKServiceActivity.EXTRA_ERROR);
                if (error.errorMessage != null) {
                    error.errorCode = VKError.VK_API_ERROR;
                }
            }
            callback.onError(error);
        }
        return true;
    }
}
