/*
 * Stand-in for the social network SDK (com.vk.sdk): one of the user's news lists, parsed from an
 * item of the API's newsfeed.getLists answer ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's news lists: its id and title. The news screen filters the feed by it.
 */
public class VKApiList extends VKApiModel implements Identifiable {

    public int id;
    public String title;

    public VKApiList() {
    }

    public VKApiList(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @Override
    public VKApiList parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        title = ParseUtils.optString(from, "title");
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<VKApiList> CREATOR = new Parcelable.Creator<VKApiList>() {
        @Override
        public VKApiList createFromParcel(Parcel in) {
            return new VKApiList(in);
        }

        @Override
        public VKApiList[] newArray(int size) {
            return new VKApiList[size];
        }
    };
}
