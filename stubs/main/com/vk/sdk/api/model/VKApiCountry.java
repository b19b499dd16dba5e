/*
 * Stand-in for the social network SDK (com.vk.sdk): a country, parsed from the API's country object ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country: its id in the API's database of places (0 for none) and its name.
 */
public class VKApiCountry extends VKApiModel implements Identifiable {

    public int id;
    public String title;

    public VKApiCountry() {
    }

    public VKApiCountry(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @Override
    public VKApiCountry parse(JSONObject from) throws JSONException {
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

    public static final Parcelable.Creator<VKApiCountry> CREATOR = new Parcelable.Creator<VKApiCountry>() {
        @Override
        public VKApiCountry createFromParcel(Parcel in) {
            return new VKApiCountry(in);
        }

        @Override
        public VKApiCountry[] newArray(int size) {
            return new VKApiCountry[size];
        }
    };
}
