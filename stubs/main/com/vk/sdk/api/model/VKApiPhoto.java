/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo, parsed from the API's photo object
 * ({id, owner_id, album_id, text, sizes[], likes{count, user_likes}, comments{count}, tags{count},
 * access_key}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo with its sizes and counters. Two photos are equal when they have the same owner and id.
 */
public class VKApiPhoto extends VKAttachments.VKDrawableAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public int album_id;
    public String text;
    public String access_key;
    /** The sizes the photo comes in. */
    public VKPhotoSizes src = new VKPhotoSizes();
    public int likes;
    public boolean user_likes;
    public int comments;
    public int tags;
    /** Who uploaded it (100 for the community itself), when, and whether the user may comment on it. */
    public int user_id;
    public long date;
    public boolean can_comment;

    public VKApiPhoto() {
    }

    /**
     * The parcel does not carry user_id, date or can_comment, so after unparcelling they are 0 and
     * false even when parse filled them; the SDK's VKApiPhoto parcels date and can_comment.
     */
    public VKApiPhoto(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        album_id = in.readInt();
        text = in.readString();
        access_key = in.readString();
        src = in.readParcelable(VKPhotoSizes.class.getClassLoader());
        likes = in.readInt();
        user_likes = in.readInt() != 0;
        comments = in.readInt();
        tags = in.readInt();
    }

    @Override
    public VKApiPhoto parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        album_id = from.optInt("album_id");
        text = from.optString("text");
        access_key = from.optString("access_key", null);
        src = new VKPhotoSizes(from.optJSONArray("sizes"));
        user_id = from.optInt("user_id");
        date = from.optLong("date");
        can_comment = from.optInt("can_comment") == 1;
        JSONObject likesObject = from.optJSONObject("likes");
        if (likesObject != null) {
            likes = likesObject.optInt("count");
            user_likes = likesObject.optInt("user_likes") == 1;
        }
        JSONObject commentsObject = from.optJSONObject("comments");
        if (commentsObject != null) {
            comments = commentsObject.optInt("count");
        }
        JSONObject tagsObject = from.optJSONObject("tags");
        if (tagsObject != null) {
            tags = tagsObject.optInt("count");
        }
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    /** The photo's id as "{owner_id}_{id}". */
    public String getStringId() {
        return owner_id + "_" + id;
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, access_key);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_PHOTO;
    }

    @Override
    public String getOriginalDrawable() {
        return src.getLargestUrl();
    }

    @Override
    public boolean isGif() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VKApiPhoto)) {
            return false;
        }
        VKApiPhoto other = (VKApiPhoto) o;
        return id == other.id && owner_id == other.owner_id;
    }

    @Override
    public int hashCode() {
        return 31 * owner_id + id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeInt(album_id);
        dest.writeString(text);
        dest.writeString(access_key);
        dest.writeParcelable(src, flags);
        dest.writeInt(likes);
        dest.writeInt(user_likes ? 1 : 0);
        dest.writeInt(comments);
        dest.writeInt(tags);
    }

    public static final Parcelable.Creator<VKApiPhoto> CREATOR = new Parcelable.Creator<VKApiPhoto>() {
        @Override
        public VKApiPhoto createFromParcel(Parcel in) {
            return new VKApiPhoto(in);
        }

        @Override
        public VKApiPhoto[] newArray(int size) {
            return new VKApiPhoto[size];
        }
    };
}
