/*
 * Stand-in for the social network SDK (com.vk.sdk): videos, parsed from the API's {count, items}
 * answer, with the state of the request that got them.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of videos; count is the total the server reports.
 */
public class VKVideoArray extends VKList<VKApiVideo> {

    /**
     * Set by the request that got the videos: 0 when they can be opened, 1 when the site asks to
     * sign in on the web first, another value when it asks for the web session's cookies.
     */
    public int status;

    public VKVideoArray() {
    }

    public VKVideoArray(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKVideoArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiVideo.class);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<VKVideoArray> CREATOR = new Parcelable.Creator<VKVideoArray>() {
        @Override
        public VKVideoArray createFromParcel(Parcel in) {
            return new VKVideoArray(in);
        }

        @Override
        public VKVideoArray[] newArray(int size) {
            return new VKVideoArray[size];
        }
    };
}
