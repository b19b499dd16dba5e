/*
 * Stand-in for the social network SDK (com.vk.sdk): a market item, parsed from the API's market
 * item object ({id, owner_id, title, thumb_photo, description, price, photos, likes, ...}). Not to be confused with the first commit's
 * com.vk.sdk.api.methods.VKApiMarket, the market requests.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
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
    public String description;
    public Price price = new Price();
    public VKPhotoArray photos = new VKPhotoArray();
    public Likes likes = new Likes();
    public long date;
    public int views_count;
    /** 0: on sale; other values: removed or unavailable. */
    public int availability;
    public boolean can_comment;
    public boolean is_favorite;

    /** The price as the API formats it for showing. */
    public static class Price {
        public String text = "";
    }

    public static class Likes {
        public int count;
        public boolean user_likes;
    }

    public VKApiMarket() {
    }

    /** Parcelled as the API's JSON object it was parsed from. */
    public VKApiMarket(Parcel in) {
        try {
            parse(new JSONObject(in.readString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public VKApiMarket parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        thumb_photo = from.optString("thumb_photo", null);
        description = from.optString("description");
        JSONObject priceObject = from.optJSONObject("price");
        price.text = priceObject != null ? priceObject.optString("text") : "";
        JSONArray photoList = from.optJSONArray("photos");
        if (photoList != null) {
            photos.fill(photoList, VKApiPhoto.class);
        }
        JSONObject likesObject = from.optJSONObject("likes");
        if (likesObject != null) {
            likes.count = likesObject.optInt("count");
            likes.user_likes = ParseUtils.parseBoolean(likesObject, "user_likes");
        }
        date = from.optLong("date");
        views_count = from.optInt("views_count");
        availability = from.optInt("availability");
        can_comment = ParseUtils.parseBoolean(from, "can_comment");
        is_favorite = ParseUtils.parseBoolean(from, "is_favorite");
        return this;
    }

    /** "owner_id_id". */
    public String getStringId() {
        return owner_id + "_" + id;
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
        dest.writeString(fields != null ? fields.toString() : new JSONObject().toString());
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
