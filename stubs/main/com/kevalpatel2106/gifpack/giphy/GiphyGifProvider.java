// Stand-in for com.kevalpatel2106.gifpack.giphy.GiphyGifProvider (the "gifpack" module of the
// EmoticonGIFKeyboard fork, not served here): GIFs from the Giphy service's REST API.
package com.kevalpatel2106.gifpack.giphy;

import android.content.Context;

import com.kevalpatel2106.emoticongifkeyboard.gifs.Gif;
import com.kevalpatel2106.emoticongifkeyboard.gifs.GifProviderProtocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks Giphy (api.giphy.com, with the given API key) for GIFs. A failed request gives no GIFs.
 */
public class GiphyGifProvider implements GifProviderProtocol {

    private static final String BASE_URL = "https://api.giphy.com/v1/gifs/";

    private final String apiKey;
    private final OkHttpClient client = new OkHttpClient();

    private GiphyGifProvider(String apiKey) {
        this.apiKey = apiKey;
    }

    public static GifProviderProtocol create(Context context, String apiKey) {
        return new GiphyGifProvider(apiKey);
    }

    @Override
    public List<Gif> getTrendingGifs(int limit) {
        HttpUrl url = HttpUrl.get(BASE_URL + "trending").newBuilder()
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        List<Gif> gifs = new ArrayList<>();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return gifs;
            }
            // {data: [{images: {original: {url}}}, ...]}
            JSONArray data = new JSONObject(response.body().string()).optJSONArray("data");
            for (int i = 0; data != null && i < data.length() && gifs.size() < limit; i++) {
                JSONObject images = data.getJSONObject(i).optJSONObject("images");
                JSONObject original = images == null ? null : images.optJSONObject("original");
                String gifUrl = original == null ? null : original.optString("url", null);
                if (gifUrl != null) {
                    gifs.add(new Gif(gifUrl));
                }
            }
        } catch (Exception e) {
            gifs.clear();
        }
        return gifs;
    }
}
