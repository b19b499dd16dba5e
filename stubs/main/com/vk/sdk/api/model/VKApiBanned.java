/*
 * Stand-in for the social network SDK (com.vk.sdk): one banned owner of a community, parsed from an
 * item of the API's groups.getBanned answer ({type, profile or group, ban_info}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A community's ban of a user or community: its terms (banInfo).
 */
public class VKApiBanned extends VKApiModel {
    public VKApiCommunityFull.BanInfo banInfo;

    public VKApiBanned() {
    }

    public VKApiBanned(Parcel in) {
        banInfo = in.readParcelable(VKApiCommunityFull.BanInfo.class.getClassLoader());
    }

    @Override
    public VKApiBanned parse(JSONObject from) {
        fields = from;
        JSONObject info = from.optJSONObject("ban_info");
        banInfo = info != null ? new VKApiCommunityFull.BanInfo().parse(info) : null;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(banInfo, flags);
    }

    public static final Parcelable.Creator<VKApiBanned> CREATOR = new Parcelable.Creator<VKApiBanned>() {
        @Override
        public VKApiBanned createFromParcel(Parcel in) {
            return new VKApiBanned(in);
        }

        @Override
        public VKApiBanned[] newArray(int size) {
            return new VKApiBanned[size];
        }
    };
}
