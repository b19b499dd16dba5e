/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of a board topic's comments
 * (board.getComments with extended=1) together with the community whose board it is.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** The comments, and the community as the user sees it (is_admin, admin_level, is_member). */
public class VKApiTopicCommentsExtended extends VKApiModel {

    public VKApiCommentsExtended comments;
    public VKApiCommunityFull owner_group;

    public VKApiTopicCommentsExtended() {
    }

    public VKApiTopicCommentsExtended(Parcel in) {
        comments = in.readParcelable(VKApiCommentsExtended.class.getClassLoader());
        owner_group = in.readParcelable(VKApiCommunityFull.class.getClassLoader());
    }

    @Override
    public VKApiTopicCommentsExtended parse(JSONObject from) throws JSONException {
        fields = from;
        comments = new VKApiCommentsExtended().parse(from.getJSONObject("comments"));
        owner_group = from.has("owner_group") ? new VKApiCommunityFull().parse(from.getJSONObject("owner_group")) : null;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(comments, flags);
        dest.writeParcelable(owner_group, flags);
    }

    public static final Parcelable.Creator<VKApiTopicCommentsExtended> CREATOR = new Parcelable.Creator<VKApiTopicCommentsExtended>() {
        @Override
        public VKApiTopicCommentsExtended createFromParcel(Parcel in) {
            return new VKApiTopicCommentsExtended(in);
        }

        @Override
        public VKApiTopicCommentsExtended[] newArray(int size) {
            return new VKApiTopicCommentsExtended[size];
        }
    };
}
