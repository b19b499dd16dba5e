/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo's page as the app's request puts it
 * together: {"item": the photo, "owner_user" or "owner_group": its owner, "comments": the
 * photos.getComments answer (extended), "liked_users": the likes.getList answer (extended)}.
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The photo (null when it is gone), its owner, a page of its comments and users who liked it. */
public class VKApiPhotoCommentsWithLikes extends VKApiModel {

    public VKApiPhoto item;
    public VKApiUserFull owner_user;
    public VKApiCommunityFull owner_group;
    public VKApiCommentsExtended comments;
    public VKUsersArray liked_users = new VKUsersArray();

    @Override
    public VKApiPhotoCommentsWithLikes parse(JSONObject from) throws JSONException {
        fields = from;
        JSONObject photo = from.optJSONObject("item");
        item = photo != null ? new VKApiPhoto().parse(photo) : null;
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
