/*
 * Stand-in for the social network SDK (com.vk.sdk): a comment, parsed from the API's comment
 * object ({id, owner_id, from_id, date, text, attachments, reply_to_comment, parents_stack[], thread{count}}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment under a post. In a thread, mParentsStack holds the ids of the comments above it, the
 * thread's top comment first; it is empty for a top-level comment.
 */
public class VKApiComment extends VKApiModel implements Identifiable {

    public int id;
    /** The wall the commented post is on. */
    public int owner_id;
    /** The author. */
    public int from_id;
    /** Seconds since the epoch. */
    public long date;
    public String text;
    /** The id of the comment this one answers, 0 when it answers none. */
    public int reply_to_comment;
    public int[] mParentsStack = new int[0];
    /** The answers under a top-level comment; null when the API sent none. */
    public CommentThread thread;
    public int likes_count;
    /** Whether the user likes the comment. */
    public boolean user_likes;
    public VKAttachments attachments = new VKAttachments();

    /** The thread of answers under a comment: how many there are. */
    public static class CommentThread {
        public int count;
    }

    public VKApiComment() {
    }

    public VKApiComment(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        from_id = in.readInt();
        date = in.readLong();
        text = in.readString();
        reply_to_comment = in.readInt();
        likes_count = in.readInt();
        user_likes = in.readInt() != 0;
        mParentsStack = in.createIntArray();
        attachments = in.readParcelable(VKAttachments.class.getClassLoader());
        int threadCount = in.readInt();
        if (threadCount >= 0) {
            thread = new CommentThread();
            thread.count = threadCount;
        }
    }

    @Override
    public VKApiComment parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        from_id = from.optInt("from_id");
        date = from.optLong("date");
        text = from.optString("text");
        reply_to_comment = from.optInt("reply_to_comment");
        attachments = new VKAttachments(from.optJSONArray("attachments"));
        JSONObject likes = from.optJSONObject("likes");
        if (likes != null) {
            likes_count = likes.optInt("count");
            user_likes = likes.optInt("user_likes") == 1;
        }
        JSONArray parents = from.optJSONArray("parents_stack");
        mParentsStack = new int[parents != null ? parents.length() : 0];
        for (int i = 0; i < mParentsStack.length; i++) {
            mParentsStack[i] = parents.optInt(i);
        }
        JSONObject threadObject = from.optJSONObject("thread");
        if (threadObject != null) {
            thread = new CommentThread();
            thread.count = threadObject.optInt("count");
        }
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
        dest.writeInt(from_id);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeInt(reply_to_comment);
        dest.writeInt(likes_count);
        dest.writeInt(user_likes ? 1 : 0);
        dest.writeIntArray(mParentsStack);
        dest.writeParcelable(attachments, flags);
        // -1 stands for no thread
        dest.writeInt(thread != null ? thread.count : -1);
    }

    public static final Parcelable.Creator<VKApiComment> CREATOR = new Parcelable.Creator<VKApiComment>() {
        @Override
        public VKApiComment createFromParcel(Parcel in) {
            return new VKApiComment(in);
        }

        @Override
        public VKApiComment[] newArray(int size) {
            return new VKApiComment[size];
        }
    };
}
