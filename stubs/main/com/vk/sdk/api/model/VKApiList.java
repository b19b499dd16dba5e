/*
 * Stand-in for the social network SDK (com.vk.sdk): one of the user's news lists, parsed from an
 * item of the API's newsfeed.getLists answer ({id, title}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's news lists: its id and title. The news screen filters the feed by it.
 */
public class VKApiList extends VKApiTitle<VKApiList> {

    public VKApiList() {
    }

    public VKApiList(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VKApiList> CREATOR = new Parcelable.Creator<VKApiList>() {
        @Override
        public VKApiList createFromParcel(Parcel in) {
            return new VKApiList(in);
        }

        @Override
        public VKApiList[] newArray(int size) {
            return new VKApiList[size];
        }
    };
}
