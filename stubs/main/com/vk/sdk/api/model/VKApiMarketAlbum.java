/*
 * Stand-in for the social network SDK (com.vk.sdk): a market album (a collection of market items),
 * parsed from the API's album object ({id, owner_id, title, count, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named collection of a market's items.
 */
public class VKApiMarketAlbum extends VKApiModel implements Identifiable {

    public int id;
    public int owner_id;
    public String title;

    public VKApiMarketAlbum() {
    }

    public VKApiMarketAlbum(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
    }

    @Override
    public VKApiMarketAlbum parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<VKApiMarketAlbum> CREATOR = new Parcelable.Creator<VKApiMarketAlbum>() {
        @Override
        public VKApiMarketAlbum createFromParcel(Parcel in) {
            return new VKApiMarketAlbum(in);
        }

        @Override
        public VKApiMarketAlbum[] newArray(int size) {
            return new VKApiMarketAlbum[size];
        }
    };
}
