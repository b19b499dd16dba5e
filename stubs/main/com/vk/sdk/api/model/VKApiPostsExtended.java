/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of a wall with its authors, parsed from
 * the API's wall.get answer with extended=1 ({count, items, profiles, groups}), which the app's wall
 * request extends with the wall's counts of suggested and postponed posts ("suggests",
 * "postponed") and the owner's market items ("markets": {count, items}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of wall posts; profiles and groups are the users and communities the posts name.
 */
public class VKApiPostsExtended extends VKApiModel {

    public VKList<VKApiPost> items = new VKList<>();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();
    /** The number of posts suggested to the wall and not yet published. */
    public int suggests;
    /** The number of posts scheduled for later. */
    public int postponed;
    /** The wall owner's market items; empty when the answer has none. */
    public VKMarketArray markets = new VKMarketArray();

    public VKApiPostsExtended() {
    }

    public VKApiPostsExtended(Parcel in) {
        items = in.readParcelable(VKList.class.getClassLoader());
        profiles = in.readParcelable(VKUsersArray.class.getClassLoader());
        groups = in.readParcelable(VKApiCommunityArray.class.getClassLoader());
        suggests = in.readInt();
        postponed = in.readInt();
        markets = in.readParcelable(VKMarketArray.class.getClassLoader());
    }

    @Override
    public VKApiPostsExtended parse(JSONObject from) throws JSONException {
        fields = from;
        items = new VKList<>(from, VKApiPost.class);
        profiles = new VKUsersArray();
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups = new VKApiCommunityArray();
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        suggests = from.optInt("suggests");
        postponed = from.optInt("postponed");
        markets = new VKMarketArray();
        JSONObject marketsObject = from.optJSONObject("markets");
        if (marketsObject != null) {
            markets.parse(marketsObject);
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(items, flags);
        dest.writeParcelable(profiles, flags);
        dest.writeParcelable(groups, flags);
        dest.writeInt(suggests);
        dest.writeInt(postponed);
        dest.writeParcelable(markets, flags);
    }

    public static final Parcelable.Creator<VKApiPostsExtended> CREATOR = new Parcelable.Creator<VKApiPostsExtended>() {
        @Override
        public VKApiPostsExtended createFromParcel(Parcel in) {
            return new VKApiPostsExtended(in);
        }

        @Override
        public VKApiPostsExtended[] newArray(int size) {
            return new VKApiPostsExtended[size];
        }
    };
}
