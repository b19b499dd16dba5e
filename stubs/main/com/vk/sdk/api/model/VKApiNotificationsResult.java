/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of notifications, parsed from the API's
 * notifications.get answer ({count, items, profiles, groups, last_viewed, next_from}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of notifications; profiles and groups are the users and communities they name,
 * last_viewed is when the user last looked at them (seconds since the epoch) and next_from the
 * cursor of the next page, null on the last one.
 */
public class VKApiNotificationsResult extends VKApiModel {

    public VKList<VKApiNotification> items = new VKList<>();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();
    public long last_viewed;
    public String next_from;

    public VKApiNotificationsResult() {
    }

    public VKApiNotificationsResult(Parcel in) {
        items = in.readParcelable(VKList.class.getClassLoader());
        profiles = in.readParcelable(VKUsersArray.class.getClassLoader());
        groups = in.readParcelable(VKApiCommunityArray.class.getClassLoader());
        last_viewed = in.readLong();
        next_from = in.readString();
    }

    @Override
    public VKApiNotificationsResult parse(JSONObject from) throws JSONException {
        fields = from;
        items = new VKList<>(from, VKApiNotification.class);
        profiles = new VKUsersArray();
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups = new VKApiCommunityArray();
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        last_viewed = from.optLong("last_viewed");
        next_from = from.isNull("next_from") ? null : from.optString("next_from");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(items, flags);
        dest.writeParcelable(profiles, flags);
        dest.writeParcelable(groups, flags);
        dest.writeLong(last_viewed);
        dest.writeString(next_from);
    }

    public static final Parcelable.Creator<VKApiNotificationsResult> CREATOR = new Parcelable.Creator<VKApiNotificationsResult>() {
        @Override
        public VKApiNotificationsResult createFromParcel(Parcel in) {
            return new VKApiNotificationsResult(in);
        }

        @Override
        public VKApiNotificationsResult[] newArray(int size) {
            return new VKApiNotificationsResult[size];
        }
    };
}
