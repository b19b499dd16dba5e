/*
 * Stand-in for the social network SDK (com.vk.sdk): a user, parsed from the API's user object
 * ({id, first_name, last_name, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user: the id and the full name (first and last name with a space between).
 */
public class VKApiUser extends VKApiModel implements Identifiable {

    public int id;
    public String full_name;

    public VKApiUser() {
    }

    public VKApiUser(Parcel in) {
        id = in.readInt();
        full_name = in.readString();
    }

    @Override
    public VKApiUser parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        String first = from.optString("first_name");
        String last = from.optString("last_name");
        full_name = first.isEmpty() || last.isEmpty() ? first + last : first + " " + last;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(full_name);
    }

    public static final Parcelable.Creator<VKApiUser> CREATOR = new Parcelable.Creator<VKApiUser>() {
        @Override
        public VKApiUser createFromParcel(Parcel in) {
            return new VKApiUser(in);
        }

        @Override
        public VKApiUser[] newArray(int size) {
            return new VKApiUser[size];
        }
    };
}
