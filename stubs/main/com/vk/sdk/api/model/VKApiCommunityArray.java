/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of communities, parsed from the API's {count, items}
 * answer.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of communities with their fields; count is the total the server reports.
 */
public class VKApiCommunityArray extends VKList<VKApiCommunityFull> {

    public VKApiCommunityArray() {
    }

    public VKApiCommunityArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKApiCommunityArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiCommunityFull.class);
        return this;
    }

    public static final Parcelable.Creator<VKApiCommunityArray> CREATOR = new Parcelable.Creator<VKApiCommunityArray>() {
        @Override
        public VKApiCommunityArray createFromParcel(Parcel in) {
            return new VKApiCommunityArray(in);
        }

        @Override
        public VKApiCommunityArray[] newArray(int size) {
            return new VKApiCommunityArray[size];
        }
    };
}
