/*
 * Stand-in for the social network SDK (com.vk.sdk): one size of an image, as the API gives it in a
 * photo's "sizes" array ({type, url, width, height}) or a document preview's ({type, src, width, height}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image size: its URL, its pixel size and the API's type letter (0 when the API gives none).
 */
public class VKApiPhotoSize extends VKApiModel {

    public String url;
    public int width;
    public int height;
    public char type;

    public VKApiPhotoSize() {
    }

    public VKApiPhotoSize(String url, int width, int height, char type) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public VKApiPhotoSize(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        type = (char) in.readInt();
    }

    @Override
    public VKApiPhotoSize parse(JSONObject from) throws JSONException {
        fields = from;
        // Photo sizes name the address "url", document previews "src".
        url = from.optString("url", from.optString("src", null));
        width = from.optInt("width");
        height = from.optInt("height");
        String t = from.optString("type");
        type = t.isEmpty() ? 0 : t.charAt(0);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<VKApiPhotoSize> CREATOR = new Parcelable.Creator<VKApiPhotoSize>() {
        @Override
        public VKApiPhotoSize createFromParcel(Parcel in) {
            return new VKApiPhotoSize(in);
        }

        @Override
        public VKApiPhotoSize[] newArray(int size) {
            return new VKApiPhotoSize[size];
        }
    };
}
