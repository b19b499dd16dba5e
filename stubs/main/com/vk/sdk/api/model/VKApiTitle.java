/*
 * Stand-in for the social network SDK (com.vk.sdk): the base of the API's small {id, title} objects
 * (a city, a country, a news list).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id (0 for none) and its title.
 */
public abstract class VKApiTitle<S extends VKApiTitle<S>> extends VKApiModel implements Identifiable {

    public int id;
    public String title;

    public VKApiTitle() {
    }

    public VKApiTitle(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public S parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        title = ParseUtils.optString(from, "title");
        return (S) this;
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
}
