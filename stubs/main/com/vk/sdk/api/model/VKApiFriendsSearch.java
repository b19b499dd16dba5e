/*
 * Stand-in for the social network SDK (com.vk.sdk): the answer of a people search that looks
 * among the user's friends and the whole site at once: {profiles: [friends that match] or
 * {count, items}, search: {count, items} of users.search}.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The friends that match (profiles) and one page of the site-wide matches (search, whose count is
 * the site-wide total). Either is null when the answer leaves it out.
 */
public class VKApiFriendsSearch extends VKApiModel {

    public VKUsersArray profiles;
    public VKUsersArray search;

    public VKApiFriendsSearch() {
    }

    public VKApiFriendsSearch(Parcel in) {
        profiles = in.readParcelable(VKUsersArray.class.getClassLoader());
        search = in.readParcelable(VKUsersArray.class.getClassLoader());
    }

    @Override
    public VKApiFriendsSearch parse(JSONObject from) throws JSONException {
        fields = from;
        profiles = readUsers(from, "profiles");
        search = readUsers(from, "search");
        return this;
    }

    /** The users under name, given as a bare array or as {count, items}; null when absent. */
    private static VKUsersArray readUsers(JSONObject from, String name) {
        JSONArray array = from.optJSONArray(name);
        JSONObject object = from.optJSONObject(name);
        if (array == null && object == null) {
            return null;
        }
        VKUsersArray users = new VKUsersArray();
        if (array != null) {
            users.fill(array, VKApiUserFull.class);
        } else {
            users.fill(object, VKApiUserFull.class);
        }
        return users;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profiles, flags);
        dest.writeParcelable(search, flags);
    }

    public static final Parcelable.Creator<VKApiFriendsSearch> CREATOR = new Parcelable.Creator<VKApiFriendsSearch>() {
        @Override
        public VKApiFriendsSearch createFromParcel(Parcel in) {
            return new VKApiFriendsSearch(in);
        }

        @Override
        public VKApiFriendsSearch[] newArray(int size) {
            return new VKApiFriendsSearch[size];
        }
    };
}
