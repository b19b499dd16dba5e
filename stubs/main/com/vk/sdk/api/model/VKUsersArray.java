/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of users, parsed from the API's {count, items}
 * answer.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of users with their profile fields; count is the total the server reports.
 */
public class VKUsersArray extends VKList<VKApiUserFull> {

    public VKUsersArray() {
    }

    public VKUsersArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKUsersArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiUserFull.class);
        return this;
    }

    public static final Parcelable.Creator<VKUsersArray> CREATOR = new Parcelable.Creator<VKUsersArray>() {
        @Override
        public VKUsersArray createFromParcel(Parcel in) {
            return new VKUsersArray(in);
        }

        @Override
        public VKUsersArray[] newArray(int size) {
            return new VKUsersArray[size];
        }
    };
}
