/*
 * Stand-in for the social network SDK (com.vk.sdk): a video, parsed from the API's video object
 * ({id, owner_id, access_key, title, image[] with url/width/height, converting, player, ...}).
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

    /** The width of the preview that photo_320 names. */
    private static final int PREVIEW_WIDTH = 320;

    public int id;
    public int owner_id;
    public String access_key;
    /** The video's name (the API's "title"). */
    public String title;
    public boolean converting;
    /** The page that plays the video (the API's "player"). */
    public String player;
    /** The video's files by quality (the API's "files"); null where it has none. */
    public String mp4_240;
    public String mp4_360;
    public String mp4_480;
    public String mp4_720;
    public String mp4_1080;
    /** A live stream's files. */
    public String live;
    public String hls;
    /** Whether the video is among the user's videos, and whether the user may add it there. */
    public boolean is_in_my_video;
    public boolean can_add;
    /**
     * The URL of the preview image about 320 pixels wide: the widest one not wider than that, else
     * the narrowest; null when the video has no preview.
     */
    public String photo_320;
    /** The description, who added it (100 for the community), when, and the user's stake in it. */
    public String description;
    public int user_id;
    public long date;
    public int likes;
    public boolean user_likes;
    public boolean can_comment;
    public boolean is_favorite;
    /** The preview image's sizes (the API's "image" array, whose items have no type letter). */
    private VKPhotoSizes image = new VKPhotoSizes();

    public VKApiVideo() {
    }

    public VKApiVideo(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        access_key = in.readString();
        title = in.readString();
        converting = in.readInt() != 0;
        player = in.readString();
        mp4_240 = in.readString();
        mp4_360 = in.readString();
        mp4_480 = in.readString();
        mp4_720 = in.readString();
        mp4_1080 = in.readString();
        live = in.readString();
        hls = in.readString();
        is_in_my_video = in.readInt() != 0;
        can_add = in.readInt() != 0;
        photo_320 = in.readString();
        image = in.readParcelable(VKPhotoSizes.class.getClassLoader());
    }

    @Override
    public VKApiVideo parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        access_key = from.optString("access_key", null);
        title = from.optString("title", null);
        converting = from.optInt("converting") == 1;
        player = from.optString("player", null);
        JSONObject files = from.optJSONObject("files");
        if (files != null) {
            mp4_240 = files.optString("mp4_240", null);
            mp4_360 = files.optString("mp4_360", null);
            mp4_480 = files.optString("mp4_480", null);
            mp4_720 = files.optString("mp4_720", null);
            mp4_1080 = files.optString("mp4_1080", null);
            live = files.optString("live", null);
            hls = files.optString("hls", null);
        }
        is_in_my_video = from.optInt("added") == 1;
        can_add = from.optInt("can_add") == 1;
        image = new VKPhotoSizes(from.optJSONArray("image"));
        photo_320 = pickPreview(image);
        description = from.optString("description");
        user_id = from.optInt("user_id");
        date = from.optLong("date");
        JSONObject likesObject = from.optJSONObject("likes");
        likes = likesObject != null ? likesObject.optInt("count") : 0;
        user_likes = likesObject != null && likesObject.optInt("user_likes") == 1;
        can_comment = from.optInt("can_comment") == 1;
        is_favorite = from.optBoolean("is_favorite");
        return this;
    }

    private static String pickPreview(VKPhotoSizes sizes) {
        VKApiPhotoSize best = null;
        VKApiPhotoSize narrowest = null;
        for (VKApiPhotoSize size : sizes) {
            if (size.width <= PREVIEW_WIDTH && (best == null || size.width > best.width)) {
                best = size;
            }
            if (narrowest == null || size.width < narrowest.width) {
                narrowest = size;
            }
        }
        if (best == null) {
            best = narrowest;
        }
        return best != null ? best.url : null;
    }

    /** Whether the video has its player page, else it is asked for again by id. */
    public boolean canBePlayed() {
        return player != null;
    }

    /** "owner_id_id", with "_access_key" when it has one (as video.get's videos takes it). */
    public String getStringId() {
        return owner_id + "_" + id + (access_key != null ? "_" + access_key : "");
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, access_key);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_VIDEO;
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
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(access_key);
        dest.writeString(title);
        dest.writeInt(converting ? 1 : 0);
        dest.writeString(player);
        dest.writeString(mp4_240);
        dest.writeString(mp4_360);
        dest.writeString(mp4_480);
        dest.writeString(mp4_720);
        dest.writeString(mp4_1080);
        dest.writeString(live);
        dest.writeString(hls);
        dest.writeInt(is_in_my_video ? 1 : 0);
        dest.writeInt(can_add ? 1 : 0);
        dest.writeString(photo_320);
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
