package util;

import com.vk.sdk.api.model.VKApiStory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading stories as the API gives them.
 */
public class StoryUtils {

    /**
     * The URL of a story's preview image for a view the given pixels wide: of a photo story its
     * photo, of a video story its cover, the smallest at least that wide (else the widest). Null
     * when the story carries no image.
     */
    public static String getPreviewUrl(VKApiStory story, int width) {
        JSONObject json = story != null ? story.fields : null;
        if (json == null) {
            return null;
        }
        JSONObject photo = json.optJSONObject("photo");
        if (photo != null) {
            return pick(photo.optJSONArray("sizes"), width);
        }
        JSONObject video = json.optJSONObject("video");
        if (video != null) {
            String url = pick(video.optJSONArray("image"), width);
            if (url == null) {
                url = pick(video.optJSONArray("first_frame"), width);
            }
            return url;
        }
        return null;
    }

    /** Of images ({url, width, height}), the smallest at least width wide, else the widest. */
    private static String pick(JSONArray images, int width) {
        String best = null;
        int bestWidth = 0;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image == null || image.optString("url", "").isEmpty()) {
                continue;
            }
            int w = image.optInt("width");
            boolean better = best == null
                    || (w >= width && (bestWidth < width || w < bestWidth))
                    || (bestWidth < width && w > bestWidth);
            if (better) {
                best = image.optString("url");
                bestWidth = w;
            }
        }
        return best;
    }
}
