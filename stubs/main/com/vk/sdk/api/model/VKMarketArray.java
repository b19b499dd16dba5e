/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of market items, parsed from the API's
 * market.get answer ({count, items}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of market items; count is the total the server reports.
 */
public class VKMarketArray extends VKList<VKApiMarket> {

    public VKMarketArray() {
    }

    public VKMarketArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKMarketArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiMarket.class);
        return this;
    }

    public static final Parcelable.Creator<VKMarketArray> CREATOR = new Parcelable.Creator<VKMarketArray>() {
        @Override
        public VKMarketArray createFromParcel(Parcel in) {
            return new VKMarketArray(in);
        }

        @Override
        public VKMarketArray[] newArray(int size) {
            return new VKMarketArray[size];
        }
    };
}
