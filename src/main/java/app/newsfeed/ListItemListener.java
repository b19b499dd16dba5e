package app.newsfeed;

import com.vk.sdk.api.model.VKApiCommunityFull;

/**
 * What a list of communities reports: a tap on a community, and a tap on its action button (for
 * the user's own communities, leaving it).
 */
public interface ListItemListener {

    void onCommunityClick(VKApiCommunityFull community);

    void onCommunityAction(VKApiCommunityFull community);
}
