/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of photos, parsed from the API's
 * {count, items} answer.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of photos; count is the total the server reports.
 */
public class VKPhotoArray extends VKList<VKApiPhoto> {

    public VKPhotoArray() {
    }

    public VKPhotoArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKPhotoArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiPhoto.class);
        return this;
    }

    public static final Parcelable.Creator<VKPhotoArray> CREATOR = new Parcelable.Creator<VKPhotoArray>() {
        @Override
        public VKPhotoArray createFromParcel(Parcel in) {
            return new VKPhotoArray(in);
        }

        @Override
        public VKPhotoArray[] newArray(int size) {
            return new VKPhotoArray[size];
        }
    };
}
