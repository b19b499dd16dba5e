/*
 * Starts a fresh API server before each test, points the VK SDK and the Giphy provider at its base
 * URL, and stops it afterwards. JUnit runs these before a subclass's @Before and after its @After,
 * so a subclass's setup already sees the server.
 */
package com.welvevik.vkfree;

import android.content.Context;

import com.kevalpatel2106.gifpack.giphy.GiphyGifProvider;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** A test against the API server stand-in, which the app's base URL setting points at. */
public abstract class ServerTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start();
        VKSdk.setApiBaseUrl(server.baseUrl());
        GiphyGifProvider.setBaseUrl(context, server.baseUrl() + "/giphy/");
    }

    /** An API call as the signed-in user, straight to the stand-in. */
    org.json.JSONObject api(String method, String query) throws Exception {
        String token = context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).getString("vk.access_token", null);
        // A missing stored token is appended as the literal text null, and the query is sent as
        // given, so callers must pass it already URL-encoded.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                server.baseUrl() + "/method/" + method + "?" + query + "&access_token=" + token).openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
