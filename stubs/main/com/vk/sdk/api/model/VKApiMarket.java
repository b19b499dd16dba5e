/*
 * Stand-in for the social network SDK (com.vk.sdk): a market item, parsed from the API's market
 * item object ({id, owner_id, title, thumb_photo, ...}). Not to be confused with the first commit's
 * com.vk.sdk.api.methods.VKApiMarket, the market requests.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item for sale in a community's or user's market, with the URL of its cover picture.
 */
public class VKApiMarket extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public String title;
    /** The URL of the item's cover picture. */
    public String thumb_photo;

    public VKApiMarket() {
    }

    public VKApiMarket(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        thumb_photo = in.readString();
    }

    @Override
    public VKApiMarket parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        thumb_photo = from.optString("thumb_photo", null);
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, null);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_MARKET;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeString(thumb_photo);
    }

    public static final Parcelable.Creator<VKApiMarket> CREATOR = new Parcelable.Creator<VKApiMarket>() {
        @Override
        public VKApiMarket createFromParcel(Parcel in) {
            return new VKApiMarket(in);
        }

        @Override
        public VKApiMarket[] newArray(int size) {
            return new VKApiMarket[size];
        }
    };
}
