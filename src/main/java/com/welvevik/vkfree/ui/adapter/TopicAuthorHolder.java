package com.welvevik.vkfree.ui.adapter;

import com.vk.sdk.api.model.VKApiCommunityFull;

/**
 * The community whose board holds a topic, as the topic's page sees the user in it: an admin
 * (hasGroup) of some level (groupCount), and whether a member may edit the topics the member started.
 */
public class TopicAuthorHolder extends AuthorHolder {
    public boolean hasGroup;
    public int groupCount;
    public boolean canEdit;

    public TopicAuthorHolder(VKApiCommunityFull community) {
        super(community);
        hasGroup = community.is_admin;
        groupCount = community.admin_level;
        canEdit = community.is_member;
    }
}
