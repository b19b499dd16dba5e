/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo's, a video's or a market item's page as the app's
 * request puts it together: {"item": the photo, video or item, "owner_user" or "owner_group": its owner,
 * "comments": the photos.getComments, video.getComments or market.getComments answer (extended), "liked_users": the
 * likes.getList answer (extended)}.
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The item (null when it is gone), its owner, a page of its comments and users who liked it. */
public abstract class VKApiMediaCommentsWithLikes<T extends VKApiModel> extends VKApiModel {

    public T item;
    public VKApiUserFull owner_user;
    public VKApiCommunityFull owner_group;
    public VKApiCommentsExtended comments;
    public VKUsersArray liked_users = new VKUsersArray();

    /** The item as its own model. */
    protected abstract T parseItem(JSONObject from) throws JSONException;

    @Override
    public VKApiMediaCommentsWithLikes<T> parse(JSONObject from) throws JSONException {
        fields = from;
        JSONObject found = from.optJSONObject("item");
        item = found != null ? parseItem(found) : null;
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
