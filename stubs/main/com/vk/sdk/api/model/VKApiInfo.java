/*
 * Stand-in for the social network SDK (com.vk.sdk): what the drawer and the news screen show of
 * the signed-in user's account, parsed from an answer {counters: {account.getCounters' answer},
 * lists: [newsfeed.getLists' items] or {count, items}}.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's counters of new things and the user's news lists. Either is null when the answer
 * leaves it out.
 */
public class VKApiInfo extends VKApiModel {

    public VKApiCounters counters;
    public VKList<VKApiList> lists;

    public VKApiInfo() {
    }

    public VKApiInfo(Parcel in) {
        counters = in.readParcelable(VKApiCounters.class.getClassLoader());
        lists = in.readParcelable(VKList.class.getClassLoader());
    }

    @Override
    public VKApiInfo parse(JSONObject from) throws JSONException {
        fields = from;
        JSONObject countersObject = from.optJSONObject("counters");
        counters = countersObject != null ? new VKApiCounters().parse(countersObject) : null;
        lists = null;
        JSONArray listsArray = from.optJSONArray("lists");
        JSONObject listsObject = from.optJSONObject("lists");
        if (listsArray != null) {
            lists = new VKList<>(listsArray, VKApiList.class);
        } else if (listsObject != null) {
            lists = new VKList<>(listsObject, VKApiList.class);
        }
        return this;
    }

    /**
     * Sets every counter to 0 (creating the counters when there are none), also in the JSON kept
     * in fields, so a copy stored from it has them zeroed too; the lists stay.
     */
    public void clear() {
        counters = new VKApiCounters();
        if (fields != null) {
            try {
                fields.put("counters", new JSONObject());
            } catch (JSONException e) {
                // put only fails for a null key
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(counters, flags);
        dest.writeParcelable(lists, flags);
    }

    public static final Parcelable.Creator<VKApiInfo> CREATOR = new Parcelable.Creator<VKApiInfo>() {
        @Override
        public VKApiInfo createFromParcel(Parcel in) {
            return new VKApiInfo(in);
        }

        @Override
        public VKApiInfo[] newArray(int size) {
            return new VKApiInfo[size];
        }
    };
}
