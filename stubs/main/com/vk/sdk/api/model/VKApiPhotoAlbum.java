/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo album, parsed from the API's album
 * object ({id, owner_id, title, size, thumb_id, thumb_src, sizes[], can_upload, privacy_view}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo album with its cover. The cover's sizes come from the album's "sizes" array, or, without
 * one, from its "thumb_src" URL; when the album names its cover photo (thumb_id), coverPhoto is that
 * photo with those sizes.
 */
public class VKApiPhotoAlbum extends VKApiModel implements Identifiable {

    public int id;
    public int owner_id;
    public String title;
    /** The number of photos in the album. */
    public int size;
    /** The id of the cover photo, 0 when the album has none. */
    public int thumb_id;
    public boolean can_upload;
    /** The sizes of the cover image; never null after parsing. */
    public VKPhotoSizes photo = new VKPhotoSizes();
    /** The cover photo, or null when the album does not name one. */
    public VKApiPhoto coverPhoto;
    /** True when the album is shown to fewer people than everyone. */
    private boolean closed;

    public VKApiPhotoAlbum() {
    }

    /** An album known by its id, owner and photo count, e.g. an owner's profile photos (id -6). */
    public VKApiPhotoAlbum(int id, int ownerId, int size) {
        this.id = id;
        this.owner_id = ownerId;
        this.size = size;
    }

    public VKApiPhotoAlbum(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        size = in.readInt();
        thumb_id = in.readInt();
        can_upload = in.readInt() != 0;
        closed = in.readInt() != 0;
        photo = in.readParcelable(VKPhotoSizes.class.getClassLoader());
        coverPhoto = in.readParcelable(VKApiPhoto.class.getClassLoader());
    }

    @Override
    public VKApiPhotoAlbum parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        size = from.optInt("size");
        thumb_id = from.optInt("thumb_id");
        can_upload = from.optInt("can_upload") == 1;
        closed = isRestricted(from);

        photo = new VKPhotoSizes(from.optJSONArray("sizes"));
        String thumbSrc = from.optString("thumb_src");
        if (photo.isEmpty() && !thumbSrc.isEmpty()) {
            // The API's thumb_src is the cover's small preview.
            photo.add(new VKApiPhotoSize(thumbSrc, 0, 0, 'm'));
        }

        coverPhoto = null;
        if (thumb_id > 0) {
            coverPhoto = new VKApiPhoto();
            coverPhoto.id = thumb_id;
            coverPhoto.owner_id = owner_id;
            coverPhoto.album_id = id;
            coverPhoto.src = photo;
        }
        return this;
    }

    /**
     * Reads privacy_view: an object {category, ...} in current API versions, an array of
     * categories in older ones. Only the category "all" is open; no setting at all counts as open.
     */
    private static boolean isRestricted(JSONObject from) {
        JSONObject privacy = from.optJSONObject("privacy_view");
        if (privacy != null) {
            return !"all".equals(privacy.optString("category"));
        }
        JSONArray categories = from.optJSONArray("privacy_view");
        return categories != null && categories.length() > 0 && !"all".equals(categories.optString(0));
    }

    @Override
    public int getId() {
        return id;
    }

    /** Whether the album is shown to fewer people than everyone. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeInt(size);
        dest.writeInt(thumb_id);
        dest.writeInt(can_upload ? 1 : 0);
        dest.writeInt(closed ? 1 : 0);
        dest.writeParcelable(photo, flags);
        dest.writeParcelable(coverPhoto, flags);
    }

    public static final Parcelable.Creator<VKApiPhotoAlbum> CREATOR = new Parcelable.Creator<VKApiPhotoAlbum>() {
        @Override
        public VKApiPhotoAlbum createFromParcel(Parcel in) {
            return new VKApiPhotoAlbum(in);
        }

        @Override
        public VKApiPhotoAlbum[] newArray(int size) {
            return new VKApiPhotoAlbum[size];
        }
    };
}
