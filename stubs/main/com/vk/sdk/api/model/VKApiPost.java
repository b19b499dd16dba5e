/*
 * Stand-in for the social network SDK (com.vk.sdk): a wall post, parsed from the API's post object
 * ({id, owner_id, from_id, date, text, is_pinned, is_favorite, attachments[], post_type, signer_id, created_by,
 * can_pin, marked_as_ads, likes{count, user_likes, can_publish}, reposts{count, user_reposted},
 * copy_history[]}) or from a news feed item, which names the wall "source_id" and the post "post_id".
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post on a user's or community's wall (owner_id, negative for a community).
 */
public class VKApiPost extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    /** The wall the post is on: a user id, or a community's id negated. */
    public int owner_id;
    /** The author. */
    public int from_id;
    /** Seconds since the epoch. */
    public long date;
    public String text;
    public boolean is_pinned;
    public boolean is_favorite;
    public VKAttachments attachments = new VKAttachments();
    /** The news feed's "source_id": the wall the item comes from; 0 for a plain wall post. */
    public int source_id;
    /** The community admin who signed the post; 0 when unsigned. */
    public int signer_id;
    public int likes_count;
    /** Whether the user likes the post. */
    public boolean user_likes;
    /** Whether the user may repost the post to a wall. */
    public boolean can_publish;
    public int reposts_count;
    /** Whether the user reposted the post. */
    public boolean user_reposted;
    /** Whether the user may pin the post to the wall or unpin it. */
    public boolean can_pin;
    /** Whether the user may comment on, delete or edit the post. */
    public boolean can_post_comment;
    public boolean can_delete;
    public boolean can_edit;
    /** The ad's information of an ad post (a news feed "ads" item), kept when the post is loaded again. */
    public VKApiAdInfo adInfo;
    /** The posts this one reposts, the one reposted first at index 0; null for an original post. */
    public VKList<VKApiPost> copy_history;
    /** The API's "post_type": "post", "copy", "reply", "postpone" or "suggest". */
    public String post_type = "post";
    /** Who suggested a suggested post. */
    public int created_by;
    /** The API's "marked_as_ads": the post is an advertisement. */
    private boolean markedAsAds;

    public VKApiPost() {
    }

    public VKApiPost(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        from_id = in.readInt();
        date = in.readLong();
        text = in.readString();
        is_pinned = in.readInt() != 0;
        is_favorite = in.readInt() != 0;
        attachments = in.readParcelable(VKAttachments.class.getClassLoader());
        source_id = in.readInt();
        signer_id = in.readInt();
        likes_count = in.readInt();
        user_likes = in.readInt() != 0;
        can_publish = in.readInt() != 0;
        reposts_count = in.readInt();
        user_reposted = in.readInt() != 0;
        can_pin = in.readInt() != 0;
        can_post_comment = in.readInt() != 0;
        can_delete = in.readInt() != 0;
        can_edit = in.readInt() != 0;
        copy_history = in.readParcelable(VKList.class.getClassLoader());
        post_type = in.readString();
        created_by = in.readInt();
        markedAsAds = in.readInt() != 0;
        adInfo = in.readParcelable(VKApiAdInfo.class.getClassLoader());
    }

    @Override
    public VKApiPost parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id", from.optInt("post_id"));
        owner_id = from.optInt("owner_id", from.optInt("source_id"));
        from_id = from.optInt("from_id", owner_id);
        date = from.optLong("date");
        text = from.optString("text");
        is_pinned = from.optInt("is_pinned") == 1;
        is_favorite = from.optBoolean("is_favorite");
        attachments = new VKAttachments(from.optJSONArray("attachments"));
        source_id = from.optInt("source_id");
        signer_id = from.optInt("signer_id");
        JSONObject likes = from.optJSONObject("likes");
        if (likes != null) {
            likes_count = likes.optInt("count");
            user_likes = ParseUtils.parseBoolean(likes, "user_likes");
            can_publish = ParseUtils.parseBoolean(likes, "can_publish");
        }
        JSONObject reposts = from.optJSONObject("reposts");
        if (reposts != null) {
            reposts_count = reposts.optInt("count");
            user_reposted = ParseUtils.parseBoolean(reposts, "user_reposted");
        }
        can_pin = ParseUtils.parseBoolean(from, "can_pin");
        JSONObject comments = from.optJSONObject("comments");
        can_post_comment = comments != null && ParseUtils.parseBoolean(comments, "can_post");
        can_delete = ParseUtils.parseBoolean(from, "can_delete");
        can_edit = ParseUtils.parseBoolean(from, "can_edit");
        JSONArray history = from.optJSONArray("copy_history");
        copy_history = history != null ? new VKList<VKApiPost>(history, VKApiPost.class) : null;
        post_type = from.optString("post_type", "post");
        created_by = from.optInt("created_by");
        markedAsAds = ParseUtils.parseBoolean(from, "marked_as_ads");
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * The kind of post, from the API's "post_type": 0 a post, 1 a repost ("copy"), 2 a reply,
     * 3 a postponed post, 4 a suggested post; an unknown kind counts as a post.
     */
    /** The API's "post_type" as it is. */
    public String getPostTypeString() {
        return post_type;
    }

    public int getPostType() {
        switch (post_type) {
            case "copy":
                return 1;
            case "reply":
                return 2;
            case "postpone":
                return 3;
            case "suggest":
                return 4;
            default:
                return 0;
        }
    }

    /** Whether the post is an advertisement (the API's "marked_as_ads"). */
    public boolean isAd() {
        return markedAsAds;
    }

    /** The wall the post comes from (the news feed's "source_id"): the same as owner_id. */
    public int getSourceId() {
        return owner_id;
    }

    public int getPostId() {
        return id;
    }

    /** The post's id as the API names it: "{owner_id}_{id}", e.g. "-5_12". */
    public String getStringId() {
        return owner_id + "_" + id;
    }

    /**
     * The id of the post on the wall it was written to (the older API's "to_id"), which is the
     * same "{owner_id}_{id}" as getStringId.
     */
    public String getStringToId() {
        return getStringId();
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, null);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_POST;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeInt(from_id);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeInt(is_pinned ? 1 : 0);
        dest.writeInt(is_favorite ? 1 : 0);
        dest.writeParcelable(attachments, flags);
        dest.writeInt(source_id);
        dest.writeInt(signer_id);
        dest.writeInt(likes_count);
        dest.writeInt(user_likes ? 1 : 0);
        dest.writeInt(can_publish ? 1 : 0);
        dest.writeInt(reposts_count);
        dest.writeInt(user_reposted ? 1 : 0);
        dest.writeInt(can_pin ? 1 : 0);
        dest.writeInt(can_post_comment ? 1 : 0);
        dest.writeInt(can_delete ? 1 : 0);
        dest.writeInt(can_edit ? 1 : 0);
        dest.writeParcelable(copy_history, flags);
        dest.writeString(post_type);
        dest.writeInt(created_by);
        dest.writeInt(markedAsAds ? 1 : 0);
        dest.writeParcelable(adInfo, flags);
    }

    public static final Parcelable.Creator<VKApiPost> CREATOR = new Parcelable.Creator<VKApiPost>() {
        @Override
        public VKApiPost createFromParcel(Parcel in) {
            return new VKApiPost(in);
        }

        @Override
        public VKApiPost[] newArray(int size) {
            return new VKApiPost[size];
        }
    };
}
