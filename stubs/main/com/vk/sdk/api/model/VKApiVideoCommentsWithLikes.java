/*
 * Stand-in for the social network SDK (com.vk.sdk): a video's page as the app's request puts it
 * together: {"item": the video, "owner_user" or "owner_group": its owner, "comments": the
 * video.getComments answer (extended), "liked_users": the likes.getList answer (extended)}.
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The video (null when it is gone), its owner, a page of its comments and users who liked it. */
public class VKApiVideoCommentsWithLikes extends VKApiModel {

    public VKApiVideo item;
    public VKApiUserFull owner_user;
    public VKApiCommunityFull owner_group;
    public VKApiCommentsExtended comments;
    public VKUsersArray liked_users = new VKUsersArray();

    @Override
    public VKApiVideoCommentsWithLikes parse(JSONObject from) throws JSONException {
        fields = from;
        JSONObject video = from.optJSONObject("item");
        item = video != null ? new VKApiVideo().parse(video) : null;
        owner_user = from.has("owner_user") ? new VKApiUserFull().parse(from.getJSONObject("owner_user")) : null;
        owner_group = from.has("owner_group") ? new VKApiCommunityFull().parse(from.getJSONObject("owner_group")) : null;
        comments = from.has("comments") ? new VKApiCommentsExtended().parse(from.getJSONObject("comments")) : null;
        JSONObject likes = from.optJSONObject("liked_users");
        if (likes != null) {
            liked_users.fill(likes.optJSONArray("items"), VKApiUserFull.class);
        }
        return this;
    }
}
