/*
 * Stand-in for the social network SDK (com.vk.sdk): a university a user studied at, parsed from an
 * item of the API's user "universities" array ({id, name, faculty_name, graduation, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A university of a user's profile: its name, the faculty's name and the graduation year (0 when
 * not given).
 */
public class VKApiUniversity extends VKApiModel {

    public String name;
    public String faculty_name;
    public int graduation;

    public VKApiUniversity() {
    }

    public VKApiUniversity(Parcel in) {
        name = in.readString();
        faculty_name = in.readString();
        graduation = in.readInt();
    }

    @Override
    public VKApiUniversity parse(JSONObject from) throws JSONException {
        fields = from;
        name = ParseUtils.optString(from, "name");
        faculty_name = ParseUtils.optString(from, "faculty_name");
        graduation = from.optInt("graduation");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(faculty_name);
        dest.writeInt(graduation);
    }

    public static final Parcelable.Creator<VKApiUniversity> CREATOR = new Parcelable.Creator<VKApiUniversity>() {
        @Override
        public VKApiUniversity createFromParcel(Parcel in) {
            return new VKApiUniversity(in);
        }

        @Override
        public VKApiUniversity[] newArray(int size) {
            return new VKApiUniversity[size];
        }
    };
}
