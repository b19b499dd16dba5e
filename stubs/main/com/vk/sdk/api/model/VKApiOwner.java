/*
 * Stand-in for the social network SDK (com.vk.sdk): what users and communities share, parsed from
 * the API's user or group object ({id, photo_50, photo_100, photo_200, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owner of content: a user or a community, with its id (positive for both; walls and other
 * owner-id parameters negate a community's) and its square avatar in three sizes (null when the
 * API gave none).
 */
public class VKApiOwner extends VKApiModel implements Identifiable {

    public int id;
    public String photo_50;
    public String photo_100;
    public String photo_200;

    public VKApiOwner() {
    }

    public VKApiOwner(Parcel in) {
        id = in.readInt();
        photo_50 = in.readString();
        photo_100 = in.readString();
        photo_200 = in.readString();
    }

    @Override
    public VKApiOwner parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        photo_50 = ParseUtils.optString(from, "photo_50");
        photo_100 = ParseUtils.optString(from, "photo_100");
        photo_200 = ParseUtils.optString(from, "photo_200");
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(photo_50);
        dest.writeString(photo_100);
        dest.writeString(photo_200);
    }

    public static final Parcelable.Creator<VKApiOwner> CREATOR = new Parcelable.Creator<VKApiOwner>() {
        @Override
        public VKApiOwner createFromParcel(Parcel in) {
            return new VKApiOwner(in);
        }

        @Override
        public VKApiOwner[] newArray(int size) {
            return new VKApiOwner[size];
        }
    };
}
