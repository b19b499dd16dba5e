/*
 * Stand-in for the social network SDK (com.vk.sdk): the banned owners of a community, parsed from the API's
 * groups.getBanned answer ({count, items}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of banned owners; count is the total the server reports.
 */
public class VKBannedArray extends VKList<VKApiBanned> {

    public VKBannedArray() {
    }

    public VKBannedArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKBannedArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiBanned.class);
        return this;
    }

    public static final Parcelable.Creator<VKBannedArray> CREATOR = new Parcelable.Creator<VKBannedArray>() {
        @Override
        public VKBannedArray createFromParcel(Parcel in) {
            return new VKBannedArray(in);
        }

        @Override
        public VKBannedArray[] newArray(int size) {
            return new VKBannedArray[size];
        }
    };
}
