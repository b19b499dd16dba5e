/*
 * Stand-in for the social network SDK (com.vk.sdk): an audio track, parsed from the API's audio
 * object ({id, owner_id, artist, title, duration, url, access_key}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio track: who performs it, its title, and the ids that name it as an attachment.
 */
public class VKApiAudio extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public String artist;
    public String title;
    public String access_key;

    public VKApiAudio() {
    }

    public VKApiAudio(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        artist = in.readString();
        title = in.readString();
        access_key = in.readString();
    }

    @Override
    public VKApiAudio parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        artist = from.optString("artist");
        title = from.optString("title");
        access_key = from.optString("access_key", null);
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
        return VKAttachments.TYPE_AUDIO;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(access_key);
    }

    public static final Parcelable.Creator<VKApiAudio> CREATOR = new Parcelable.Creator<VKApiAudio>() {
        @Override
        public VKApiAudio createFromParcel(Parcel in) {
            return new VKApiAudio(in);
        }

        @Override
        public VKApiAudio[] newArray(int size) {
            return new VKApiAudio[size];
        }
    };
}
