/*
 * Stand-in for the social network SDK (com.vk.sdk): a video, parsed from the API's video object
 * ({image[] with url/width/height, converting, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video, shown by its preview image; converting is set while the site is still processing it.
 */
public class VKApiVideo extends VKAttachments.VKDrawableAttachment {

    public boolean converting;
    /** The page that plays the video (the API's "player"). */
    public String player;
    /** The preview image's sizes (the API's "image" array, whose items have no type letter). */
    private VKPhotoSizes image = new VKPhotoSizes();

    public VKApiVideo() {
    }

    public VKApiVideo(Parcel in) {
        converting = in.readInt() != 0;
        player = in.readString();
        image = in.readParcelable(VKPhotoSizes.class.getClassLoader());
    }

    @Override
    public VKApiVideo parse(JSONObject from) throws JSONException {
        fields = from;
        converting = from.optInt("converting") == 1;
        player = from.optString("player", null);
        image = new VKPhotoSizes(from.optJSONArray("image"));
        return this;
    }

    @Override
    public String getOriginalDrawable() {
        return image.getLargestUrl();
    }

    @Override
    public boolean isGif() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(converting ? 1 : 0);
        dest.writeString(player);
        dest.writeParcelable(image, flags);
    }

    public static final Parcelable.Creator<VKApiVideo> CREATOR = new Parcelable.Creator<VKApiVideo>() {
        @Override
        public VKApiVideo createFromParcel(Parcel in) {
            return new VKApiVideo(in);
        }

        @Override
        public VKApiVideo[] newArray(int size) {
            return new VKApiVideo[size];
        }
    };
}
