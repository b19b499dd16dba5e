/*
 * Stand-in for the social network SDK (com.vk.sdk): a city, parsed from the API's city object ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city: its id in the API's database of places (0 for none) and its name.
 */
public class VKApiCity extends VKApiModel implements Identifiable {

    public int id;
    public String title;

    public VKApiCity() {
    }

    public VKApiCity(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @Override
    public VKApiCity parse(JSONObject from) throws JSONException {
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

    public static final Parcelable.Creator<VKApiCity> CREATOR = new Parcelable.Creator<VKApiCity>() {
        @Override
        public VKApiCity createFromParcel(Parcel in) {
            return new VKApiCity(in);
        }

        @Override
        public VKApiCity[] newArray(int size) {
            return new VKApiCity[size];
        }
    };
}
