/*
 * Stand-in for the social network SDK (com.vk.sdk): one notification, parsed from an item of the
 * API's notifications.get answer ({type, date, parent, feedback}). What parent and feedback hold
 * follows the type: parent is the post, photo, video, comment or topic the notification is about,
 * and feedback is either the users who reacted ({count, items: [{from_id}]}, for follow,
 * friend_accepted, like_* and copy_*), a post (wall, wall_publish, mention) or a comment (the rest).
 * A comment given as parent holds the object it is under ("post", "photo", "video" or "topic").
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification. The p_ fields are the parent (what it is about), the f_ fields the feedback
 * (who or what reacted); fields that the type does not fill are null, f_users is then empty.
 */
public class VKApiNotification extends VKApiModel {

    public String type;
    /** Seconds since the epoch. */
    public long date;
    /** The ids of the users who reacted: the likers, or the author of the feedback post or comment. */
    public int[] f_users = new int[0];
    public VKApiPost f_post;
    public VKApiComment f_comment;
    public VKApiPost p_post;
    public VKApiComment p_comment;
    public VKApiPhoto p_photo;
    public VKApiVideo p_video;
    public VKApiTopic p_topic;

    public VKApiNotification() {
    }

    public VKApiNotification(Parcel in) {
        type = in.readString();
        date = in.readLong();
        f_users = in.createIntArray();
        f_post = in.readParcelable(VKApiPost.class.getClassLoader());
        f_comment = in.readParcelable(VKApiComment.class.getClassLoader());
        p_post = in.readParcelable(VKApiPost.class.getClassLoader());
        p_comment = in.readParcelable(VKApiComment.class.getClassLoader());
        p_photo = in.readParcelable(VKApiPhoto.class.getClassLoader());
        p_video = in.readParcelable(VKApiVideo.class.getClassLoader());
        p_topic = in.readParcelable(VKApiTopic.class.getClassLoader());
    }

    @Override
    public VKApiNotification parse(JSONObject from) throws JSONException {
        fields = from;
        type = from.optString("type");
        date = from.optLong("date");
        f_users = new int[0];
        f_post = null;
        f_comment = null;
        p_post = null;
        p_comment = null;
        p_photo = null;
        p_video = null;
        p_topic = null;

        JSONObject parent = from.optJSONObject("parent");
        if (parent != null) {
            parseParent(parent);
        }

        JSONObject feedback = from.optJSONObject("feedback");
        if (feedback != null) {
            JSONArray users = feedback.optJSONArray("items");
            if (users != null) {
                f_users = new int[users.length()];
                for (int i = 0; i < f_users.length; i++) {
                    JSONObject user = users.optJSONObject(i);
                    f_users[i] = user != null ? user.optInt("from_id") : 0;
                }
            } else if ("wall".equals(type) || "wall_publish".equals(type) || "mention".equals(type)) {
                f_post = new VKApiPost().parse(feedback);
                f_users = new int[]{f_post.from_id};
            } else {
                f_comment = new VKApiComment().parse(feedback);
                f_users = new int[]{f_comment.from_id};
                // A feedback comment may leave out the wall it is on; that of its post stands in.
                if (f_comment.owner_id == 0 && p_post != null) {
                    f_comment.owner_id = p_post.owner_id;
                }
            }
        }
        return this;
    }

    /** Reads the parent by the type's object: reply_comment*, like_comment*, reply_topic, *_photo, *_video, else a post. */
    private void parseParent(JSONObject parent) throws JSONException {
        if (type.startsWith("reply_comment") || type.startsWith("like_comment")) {
            p_comment = new VKApiComment().parse(parent);
            JSONObject post = parent.optJSONObject("post");
            if (post != null) {
                p_post = new VKApiPost().parse(post);
            }
            JSONObject photo = parent.optJSONObject("photo");
            if (photo != null) {
                p_photo = new VKApiPhoto().parse(photo);
            }
            JSONObject video = parent.optJSONObject("video");
            if (video != null) {
                p_video = new VKApiVideo().parse(video);
            }
            JSONObject topic = parent.optJSONObject("topic");
            if (topic != null) {
                p_topic = new VKApiTopic().parse(topic);
            }
        } else if ("reply_topic".equals(type)) {
            p_topic = new VKApiTopic().parse(parent);
        } else if (type.endsWith("_photo")) {
            p_photo = new VKApiPhoto().parse(parent);
        } else if (type.endsWith("_video")) {
            p_video = new VKApiVideo().parse(parent);
        } else {
            p_post = new VKApiPost().parse(parent);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeLong(date);
        dest.writeIntArray(f_users);
        dest.writeParcelable(f_post, flags);
        dest.writeParcelable(f_comment, flags);
        dest.writeParcelable(p_post, flags);
        dest.writeParcelable(p_comment, flags);
        dest.writeParcelable(p_photo, flags);
        dest.writeParcelable(p_video, flags);
        dest.writeParcelable(p_topic, flags);
    }

    public static final Parcelable.Creator<VKApiNotification> CREATOR = new Parcelable.Creator<VKApiNotification>() {
        @Override
        public VKApiNotification createFromParcel(Parcel in) {
            return new VKApiNotification(in);
        }

        @Override
        public VKApiNotification[] newArray(int size) {
            return new VKApiNotification[size];
        }
    };
}
