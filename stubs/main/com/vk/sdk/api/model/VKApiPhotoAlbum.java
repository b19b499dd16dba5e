/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo album, parsed from the API's album
 * object ({id, owner_id, title, description, size, thumb_id, thumb_src, sizes[], can_upload, privacy_view,
 * privacy_comment, upload_by_admins_only, comments_disabled}).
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
    public String description;
    /** Who may see and who may comment on the album; null when the answer does not say. */
    public VKPrivacy privacy_view;
    public VKPrivacy privacy_comment;
    /** A community album: only its admins upload, and no one comments. */
    public boolean upload_by_admins_only;
    public boolean comments_disabled;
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
        description = in.readString();
        privacy_view = VKPrivacy.read(in);
        privacy_comment = VKPrivacy.read(in);
        upload_by_admins_only = in.readInt() != 0;
        comments_disabled = in.readInt() != 0;
    }

    @Override
    public VKApiPhotoAlbum parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        description = from.optString("description");
        privacy_view = VKPrivacy.parse(from.opt("privacy_view"));
        privacy_comment = VKPrivacy.parse(from.opt("privacy_comment"));
        upload_by_admins_only = from.optInt("upload_by_admins_only") == 1;
        comments_disabled = from.optInt("comments_disabled") == 1;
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
        dest.writeString(description);
        VKPrivacy.write(dest, privacy_view);
        VKPrivacy.write(dest, privacy_comment);
        dest.writeInt(upload_by_admins_only ? 1 : 0);
        dest.writeInt(comments_disabled ? 1 : 0);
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
