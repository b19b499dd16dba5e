/*
 * Stand-in for the social network SDK (com.vk.sdk): a video album, parsed from the API's album object
 * ({id, owner_id, title, count, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album of videos: its id, owner, title and how many videos it holds.
 */
public class VKApiVideoAlbum extends VKApiTitle<VKApiVideoAlbum> {

    public int owner_id;
    public int count;

    public VKApiVideoAlbum() {
    }

    public VKApiVideoAlbum(Parcel in) {
        super(in);
        owner_id = in.readInt();
        count = in.readInt();
    }

    @Override
    public VKApiVideoAlbum parse(JSONObject from) throws JSONException {
        super.parse(from);
        owner_id = from.optInt("owner_id");
        count = from.optInt("count");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(owner_id);
        dest.writeInt(count);
    }

    public static final Parcelable.Creator<VKApiVideoAlbum> CREATOR = new Parcelable.Creator<VKApiVideoAlbum>() {
        @Override
        public VKApiVideoAlbum createFromParcel(Parcel in) {
            return new VKApiVideoAlbum(in);
        }

        @Override
        public VKApiVideoAlbum[] newArray(int size) {
            return new VKApiVideoAlbum[size];
        }
    };
}
