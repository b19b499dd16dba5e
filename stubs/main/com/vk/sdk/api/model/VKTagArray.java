/*
 * Stand-in for the social network SDK (com.vk.sdk): the tags of a photo, parsed from the API's photos.getTags answer.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tags on one photo; count is the total the server reports.
 */
public class VKTagArray extends VKList<VKApiTag> {

    public VKTagArray() {
    }

    public VKTagArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKTagArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiTag.class);
        return this;
    }

    public static final Parcelable.Creator<VKTagArray> CREATOR = new Parcelable.Creator<VKTagArray>() {
        @Override
        public VKTagArray createFromParcel(Parcel in) {
            return new VKTagArray(in);
        }

        @Override
        public VKTagArray[] newArray(int size) {
            return new VKTagArray[size];
        }
    };
}
