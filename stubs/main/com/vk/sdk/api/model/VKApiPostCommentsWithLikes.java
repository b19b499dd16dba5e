/*
 * Stand-in for the social network SDK (com.vk.sdk): a post's page as the app's request puts it
 * together: {"item": the wall.getById answer (extended), "comments": the wall.getComments answer
 * (extended), "liked_users": the likes.getList answer (extended)}.
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The post (in item; none when it is gone), a page of its comments and users who liked it. */
public class VKApiPostCommentsWithLikes extends VKApiModel {

    public VKApiNews item = new VKApiNews();
    public VKApiCommentsExtended comments = new VKApiCommentsExtended();
    public VKUsersArray liked_users = new VKUsersArray();

    @Override
    public VKApiPostCommentsWithLikes parse(JSONObject from) throws JSONException {
        fields = from;
        item.parse(from.getJSONObject("item"));
        JSONObject page = from.optJSONObject("comments");
        if (page != null) {
            comments.parse(page);
        }
        JSONObject likes = from.optJSONObject("liked_users");
        if (likes != null) {
            liked_users.fill(likes.optJSONArray("items"), VKApiUserFull.class);
        }
        return this;
    }
}
