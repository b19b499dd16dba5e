/*
 * Stand-in for the social network SDK (com.vk.sdk): a country, parsed from the API's country object ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country: its id in the API's database of places (0 for none) and its name.
 */
public class VKApiCountry extends VKApiTitle<VKApiCountry> {

    public VKApiCountry() {
    }

    public VKApiCountry(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VKApiCountry> CREATOR = new Parcelable.Creator<VKApiCountry>() {
        @Override
        public VKApiCountry createFromParcel(Parcel in) {
            return new VKApiCountry(in);
        }

        @Override
        public VKApiCountry[] newArray(int size) {
            return new VKApiCountry[size];
        }
    };
}
