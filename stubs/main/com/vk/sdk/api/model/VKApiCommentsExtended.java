/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of comments with their authors, parsed
 * from the API's wall.getComments answer with extended=1 ({count, items, profiles, groups}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of comments; profiles and groups are the users and communities that wrote them.
 */
public class VKApiCommentsExtended extends VKApiModel {

    public VKList<VKApiComment> items = new VKList<>();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();
    /** A board topic's poll (board.getComments with need_poll), or null. */
    public VKApiPoll poll;

    public VKApiCommentsExtended() {
    }

    @SuppressWarnings("unchecked")
    public VKApiCommentsExtended(Parcel in) {
        items = in.readParcelable(VKList.class.getClassLoader());
        profiles = in.readParcelable(VKUsersArray.class.getClassLoader());
        groups = in.readParcelable(VKApiCommunityArray.class.getClassLoader());
    }

    @Override
    public VKApiCommentsExtended parse(JSONObject from) throws JSONException {
        fields = from;
        items = new VKList<>(from, VKApiComment.class);
        profiles = new VKUsersArray();
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups = new VKApiCommunityArray();
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        poll = from.has("poll") ? new VKApiPoll().parse(from.getJSONObject("poll")) : null;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(items, flags);
        dest.writeParcelable(profiles, flags);
        dest.writeParcelable(groups, flags);
    }

    public static final Parcelable.Creator<VKApiCommentsExtended> CREATOR = new Parcelable.Creator<VKApiCommentsExtended>() {
        @Override
        public VKApiCommentsExtended createFromParcel(Parcel in) {
            return new VKApiCommentsExtended(in);
        }

        @Override
        public VKApiCommentsExtended[] newArray(int size) {
            return new VKApiCommentsExtended[size];
        }
    };
}
