/*
 * Stand-in for the social network SDK (com.vk.sdk): a topic of a community's board, parsed from
 * the API's topic object ({id, owner_id, title, created_by, is_closed, is_fixed, ...}; board.getTopics
 * leaves out owner_id, which the board's community gives).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A board topic: its title, who opened it, and whether it is closed to new comments or fixed at
 * the top of the board.
 */
public class VKApiTopic extends VKApiModel implements Identifiable {

    public int id;
    public int owner_id;
    public String title;
    /** The user who opened the topic. */
    public int created_by;
    public boolean is_closed;
    public boolean is_fixed;

    public VKApiTopic() {
    }

    public VKApiTopic(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        created_by = in.readInt();
        is_closed = in.readInt() != 0;
        is_fixed = in.readInt() != 0;
    }

    @Override
    public VKApiTopic parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        created_by = from.optInt("created_by");
        is_closed = from.optInt("is_closed") == 1;
        is_fixed = from.optInt("is_fixed") == 1;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeInt(created_by);
        dest.writeInt(is_closed ? 1 : 0);
        dest.writeInt(is_fixed ? 1 : 0);
    }

    public static final Parcelable.Creator<VKApiTopic> CREATOR = new Parcelable.Creator<VKApiTopic>() {
        @Override
        public VKApiTopic createFromParcel(Parcel in) {
            return new VKApiTopic(in);
        }

        @Override
        public VKApiTopic[] newArray(int size) {
            return new VKApiTopic[size];
        }
    };
}
