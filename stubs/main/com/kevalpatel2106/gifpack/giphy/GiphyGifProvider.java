// Stand-in for com.kevalpatel2106.gifpack.giphy.GiphyGifProvider (the "gifpack" module of the
// EmoticonGIFKeyboard fork, not served here): GIFs from the Giphy service's REST API.
package com.kevalpatel2106.gifpack.giphy;

import android.content.Context;
import android.content.SharedPreferences;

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
 * Asks Giphy (with the given API key) for GIFs. A failed request gives no GIFs. The server is the
 * setting giphy.base_url of the "giphy" preferences (default the real service, api.giphy.com).
 */
public class GiphyGifProvider implements GifProviderProtocol {

    private static final String BASE_URL = "https://api.giphy.com/v1/gifs/";

    private final String apiKey;
    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    private GiphyGifProvider(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
    }

    public static GifProviderProtocol create(Context context, String apiKey) {
        return new GiphyGifProvider(apiKey, preferences(context).getString("giphy.base_url", BASE_URL));
    }

    /** Points the provider at another Giphy server (ending in "/"). */
    public static void setBaseUrl(Context context, String url) {
        preferences(context).edit().putString("giphy.base_url", url).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("giphy", Context.MODE_PRIVATE);
    }

    @Override
    public List<Gif> getTrendingGifs(int limit) {
        HttpUrl url = HttpUrl.get(baseUrl + "trending").newBuilder()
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
