package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vk.sdk.api.model.VKApiVideo;
import com.welvevik.vkfree.video.VideoPlayerActivity;

/**
 * Opens a video: one with files plays in the app's player, one without (another site's) in its
 * player page.
 */
public class VideoUtils {
    /** Returns the session of the opened video, or null when the video has neither. */
    public static VideoSession openVideo(Activity activity, VKApiVideo video) {
        if (activity == null) {
            return null;
        }
        if (!TextUtils.isEmpty(video.mp4_1080) || !TextUtils.isEmpty(video.mp4_720) || !TextUtils.isEmpty(video.mp4_480)
                || !TextUtils.isEmpty(video.mp4_360) || !TextUtils.isEmpty(video.mp4_240)) {
            activity.startActivity(new Intent(activity, VideoPlayerActivity.class)
                    .putExtra("com.welvevik.vkfree.video.EXTRA_VIDEO", video));
        } else if (video.player != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.player)));
        } else {
            return null;
        }
        return new VideoSession(activity, video);
    }
}
