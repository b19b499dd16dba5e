package util;

import android.app.Activity;

import com.vk.sdk.api.model.VKApiVideo;

/**
 * A video opened from a screen. The screen destroys it when it goes, so the session holds on to
 * neither the screen nor the video after that.
 */
public class VideoSession {
    private Activity activity;
    private VKApiVideo video;

    VideoSession(Activity activity, VKApiVideo video) {
        this.activity = activity;
        this.video = video;
    }

    public void destroy() {
        activity = null;
        video = null;
    }
}
