/*
 * Stand-in for the social network SDK (com.vk.sdk): the pages a user follows, from the extended
 * answer of users.getSubscriptions ({count, items}, people with type "profile", communities with
 * their own type).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class VKSubscriptions extends VKApiModel {

    public final ArrayList<VKApiCommunityFull> groups = new ArrayList<>();
    public final ArrayList<VKApiUserFull> users = new ArrayList<>();

    public VKSubscriptions() {
    }

    VKSubscriptions(Parcel in) {
        in.readTypedList(groups, VKApiCommunityFull.CREATOR);
        in.readTypedList(users, VKApiUserFull.CREATOR);
    }

    @Override
    public VKSubscriptions parse(JSONObject from) throws JSONException {
        fields = from;
        JSONArray items = from.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ("profile".equals(item.optString("type"))) {
                users.add(new VKApiUserFull(item));
            } else {
                groups.add(new VKApiCommunityFull().parse(item));
            }
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(groups);
        dest.writeTypedList(users);
    }

    public static final Parcelable.Creator<VKSubscriptions> CREATOR = new Parcelable.Creator<VKSubscriptions>() {
        @Override
        public VKSubscriptions createFromParcel(Parcel in) {
            return new VKSubscriptions(in);
        }

        @Override
        public VKSubscriptions[] newArray(int size) {
            return new VKSubscriptions[size];
        }
    };
}
