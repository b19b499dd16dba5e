package app.newsfeed;

import com.vk.sdk.api.model.VKApiTopic;

/**
 * A screen that opens a community's discussion topic when a topic of its list is tapped.
 */
public interface TopicClickListener {

    void openTopic(VKApiTopic topic);
}
