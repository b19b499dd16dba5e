/*
 * Stand-in for the social network SDK (com.vk.sdk), which can't be had in the form the app was
 * written against: the base of the API models, parsed from the API's JSON.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKApiModel implements Parcelable {
    /** The JSON this model was parsed from, kept for callers that build another model of it. */
    public JSONObject fields;

    public VKApiModel() {
    }

    public VKApiModel(JSONObject from) throws JSONException {
        parse(from);
    }

    public VKApiModel(Parcel in) {
    }

    /** Fills the model's fields from the API's JSON object and returns this model. */
    public VKApiModel parse(JSONObject from) throws JSONException {
        fields = from;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
