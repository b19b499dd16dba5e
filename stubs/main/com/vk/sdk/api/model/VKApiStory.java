/*
 * Stand-in for the social network SDK (com.vk.sdk): a story, parsed from the API's story object
 * ({id, owner_id, access_key, type: "photo"|"video", photo: {...}, video: {...}}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A story. It shows either a photo or a video: the one the story holds is set, the other is null.
 */
public class VKApiStory extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public String access_key;
    /** The story's photo; null for a video story. */
    public VKApiPhoto photo;
    /** The story's video; null for a photo story. */
    public VKApiVideo video;
    /** Whether the user has seen the story; null when the answer doesn't say. */
    public Boolean seen;

    public VKApiStory() {
    }

    public VKApiStory(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        access_key = in.readString();
        photo = in.readParcelable(VKApiPhoto.class.getClassLoader());
        video = in.readParcelable(VKApiVideo.class.getClassLoader());
        seen = (Boolean) in.readValue(null);
    }

    @Override
    public VKApiStory parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        access_key = from.optString("access_key", null);
        JSONObject photoObject = from.optJSONObject("photo");
        photo = photoObject != null ? new VKApiPhoto().parse(photoObject) : null;
        JSONObject videoObject = from.optJSONObject("video");
        video = videoObject != null ? new VKApiVideo().parse(videoObject) : null;
        seen = from.has("seen") ? from.optInt("seen") == 1 : null;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, access_key);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_STORY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(access_key);
        dest.writeParcelable(photo, flags);
        dest.writeParcelable(video, flags);
        dest.writeValue(seen);
    }

    public static final Parcelable.Creator<VKApiStory> CREATOR = new Parcelable.Creator<VKApiStory>() {
        @Override
        public VKApiStory createFromParcel(Parcel in) {
            return new VKApiStory(in);
        }

        @Override
        public VKApiStory[] newArray(int size) {
            return new VKApiStory[size];
        }
    };
}
