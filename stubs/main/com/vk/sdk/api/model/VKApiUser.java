/*
 * Stand-in for the social network SDK (com.vk.sdk): a user, parsed from the API's user object
 * ({id, first_name, last_name, photo_50, photo_100, photo_200, online, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user: the id, the name parts, the full name (first and last name with a space between), the
 * avatars and whether the user is online now.
 */
public class VKApiUser extends VKApiOwner {

    public String first_name;
    public String last_name;
    public String full_name;
    public boolean online;

    public VKApiUser() {
    }

    public VKApiUser(Parcel in) {
        super(in);
        first_name = in.readString();
        last_name = in.readString();
        full_name = in.readString();
        online = in.readInt() != 0;
    }

    @Override
    public VKApiUser parse(JSONObject from) throws JSONException {
        super.parse(from);
        first_name = from.optString("first_name");
        last_name = from.optString("last_name");
        full_name = first_name.isEmpty() || last_name.isEmpty()
                ? first_name + last_name : first_name + " " + last_name;
        online = ParseUtils.parseBoolean(from, "online");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(full_name);
        dest.writeInt(online ? 1 : 0);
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
