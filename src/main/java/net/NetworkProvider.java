package net;

import okhttp3.OkHttpClient;

/** The app's HTTP client for what it loads beside the API, such as a story's video. */
public class NetworkProvider {
    private final OkHttpClient client = new OkHttpClient();

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
