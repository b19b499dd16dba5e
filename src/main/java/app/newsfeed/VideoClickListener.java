package app.newsfeed;

import com.vk.sdk.api.model.VKApiVideo;

/**
 * What a tap on a video of a list asks for: to play it, or to see its details.
 */
public interface VideoClickListener {
    void onPlayClick(VKApiVideo video);

    void onInfoClick(VKApiVideo video);
}
