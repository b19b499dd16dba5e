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

    @After
    public void stopServer() {
        server.stop();
    }
}
