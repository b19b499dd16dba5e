/*
 * Stand-in for the social network SDK (com.vk.sdk): a person tagged on a photo, parsed from an item
 * of the API's photos.getTags answer ({user_id, tagged_name, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag on a photo: the tagged user's id and the name the tag shows.
 */
public class VKApiTag extends VKApiModel {

    public int userId;
    public String taggedName;

    public VKApiTag() {
    }

    public VKApiTag(Parcel in) {
        userId = in.readInt();
        taggedName = in.readString();
    }

    @Override
    public VKApiTag parse(JSONObject from) throws JSONException {
        fields = from;
        userId = from.optInt("user_id");
        taggedName = from.optString("tagged_name");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(taggedName);
    }

    public static final Parcelable.Creator<VKApiTag> CREATOR = new Parcelable.Creator<VKApiTag>() {
        @Override
        public VKApiTag createFromParcel(Parcel in) {
            return new VKApiTag(in);
        }

        @Override
        public VKApiTag[] newArray(int size) {
            return new VKApiTag[size];
        }
    };
}
