/*
 * Stand-in for the social network SDK (com.vk.sdk): the signed-in user's counters of new things,
 * parsed from the API's account.getCounters answer ({friends, messages, notifications, groups, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The numbers the drawer shows beside its items: new notifications, unread messages, friend
 * requests and community invitations. The API leaves out a counter that is 0.
 */
public class VKApiCounters extends VKApiModel {

    public int notifications;
    public int messages;
    public int friends;
    public int groups;

    public VKApiCounters() {
    }

    public VKApiCounters(Parcel in) {
        notifications = in.readInt();
        messages = in.readInt();
        friends = in.readInt();
        groups = in.readInt();
    }

    @Override
    public VKApiCounters parse(JSONObject from) throws JSONException {
        fields = from;
        notifications = from.optInt("notifications");
        messages = from.optInt("messages");
        friends = from.optInt("friends");
        groups = from.optInt("groups");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notifications);
        dest.writeInt(messages);
        dest.writeInt(friends);
        dest.writeInt(groups);
    }

    public static final Parcelable.Creator<VKApiCounters> CREATOR = new Parcelable.Creator<VKApiCounters>() {
        @Override
        public VKApiCounters createFromParcel(Parcel in) {
            return new VKApiCounters(in);
        }

        @Override
        public VKApiCounters[] newArray(int size) {
            return new VKApiCounters[size];
        }
    };
}
