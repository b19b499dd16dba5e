/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of market albums, parsed from the API's
 * market.getAlbums answer ({count, items}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of market albums; count is the total the server reports.
 */
public class VKMarketAlbumArray extends VKList<VKApiMarketAlbum> {

    public VKMarketAlbumArray() {
    }

    public VKMarketAlbumArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKMarketAlbumArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiMarketAlbum.class);
        return this;
    }

    public static final Parcelable.Creator<VKMarketAlbumArray> CREATOR = new Parcelable.Creator<VKMarketAlbumArray>() {
        @Override
        public VKMarketAlbumArray createFromParcel(Parcel in) {
            return new VKMarketAlbumArray(in);
        }

        @Override
        public VKMarketAlbumArray[] newArray(int size) {
            return new VKMarketAlbumArray[size];
        }
    };
}
