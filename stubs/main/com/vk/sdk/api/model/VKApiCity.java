/*
 * Stand-in for the social network SDK (com.vk.sdk): a city, parsed from the API's city object ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city: its id in the API's database of places (0 for none) and its name.
 */
public class VKApiCity extends VKApiTitle<VKApiCity> {

    public VKApiCity() {
    }

    public VKApiCity(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VKApiCity> CREATOR = new Parcelable.Creator<VKApiCity>() {
        @Override
        public VKApiCity createFromParcel(Parcel in) {
            return new VKApiCity(in);
        }

        @Override
        public VKApiCity[] newArray(int size) {
            return new VKApiCity[size];
        }
    };
}
