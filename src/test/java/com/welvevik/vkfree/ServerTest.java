package com.welvevik.vkfree;

import android.content.Context;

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
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
