/*
 * Stand-in for the social network SDK (com.vk.sdk): a user with the fields of a full profile.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VKApiUserFull extends VKApiUser {

    public VKApiUserFull() {
    }

    public VKApiUserFull(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VKApiUserFull> CREATOR = new Parcelable.Creator<VKApiUserFull>() {
        @Override
        public VKApiUserFull createFromParcel(Parcel in) {
            return new VKApiUserFull(in);
        }

        @Override
        public VKApiUserFull[] newArray(int size) {
            return new VKApiUserFull[size];
        }
    };
}
