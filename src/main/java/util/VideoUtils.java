package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vk.sdk.api.model.VKApiVideo;

/**
 * Opens a video in its player page.
 */
public class VideoUtils {
    /** Returns the session of the opened video, or null when the video has no player. */
    public static VideoSession openVideo(Activity activity, VKApiVideo video) {
        if (activity == null || video.player == null) {
            return null;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.player)));
        return new VideoSession(activity, video);
    }
}
