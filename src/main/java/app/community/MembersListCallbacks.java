package app.community;

import com.vk.sdk.api.model.VKApiUser;

import app.newsfeed.TabCountCallbacks;

/**
 * A screen of a community's members: the lists' counts reach its tabs (all members, friends among
 * them), and it opens a member's profile.
 */
public interface MembersListCallbacks extends MembersCountListener, TabCountCallbacks.TabCountListener {

    void openUser(VKApiUser user);

    @Override
    default void onMembersCount(int count) {
        onAllCountChanged(count);
    }

    @Override
    default void onFriendsCount(int count) {
        onFriendsCountChanged(count);
    }
}
