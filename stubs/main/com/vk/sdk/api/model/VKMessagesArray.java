/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of messages, parsed from the API's
 * {count, items} answer.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VKMessagesArray extends VKList<VKApiMessage> {

    public VKMessagesArray() {
    }

    public VKMessagesArray(Parcel in) {
        super(in);
    }

    @Override
    public VKMessagesArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiMessage.class);
        return this;
    }

    public static final Parcelable.Creator<VKMessagesArray> CREATOR = new Parcelable.Creator<VKMessagesArray>() {
        @Override
        public VKMessagesArray createFromParcel(Parcel in) {
            return new VKMessagesArray(in);
        }

        @Override
        public VKMessagesArray[] newArray(int size) {
            return new VKMessagesArray[size];
        }
    };
}
