/*
 * Stand-in for the social network SDK (com.vk.sdk): a private message, parsed from the API's
 * message object ({id, date, peer_id, from_id, out, text, read_state, important, attachments,
 * fwd_messages, action, geo}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.util.VKUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message in a conversation (peer_id); out is set for the messages the current user sent.
 */
public class VKApiMessage extends VKApiModel implements Identifiable {

    public int id;
    /** Seconds since the epoch. */
    public long date;
    /** The conversation: a user id, 2000000000 + a chat's id, or a community's id negated. */
    public int peer_id;
    /** The author. */
    public int from_id;
    public boolean out;
    public String text;
    /** The text with mentions ([id1|Anna]) shown as their names. */
    public String text_unwrap;
    /** Whether the other side read it. */
    public boolean read_state;
    /** Marked important by the user. */
    public boolean important;
    public VKAttachments attachments = new VKAttachments();
    public VKList<VKApiMessage> fwd_messages;
    /** A chat service action (a member invited, the title changed...), or null for a plain message. */
    public String action;
    /** Where it was sent from, "latitude,longitude" (the API's geo), or null. */
    public String geo;

    public VKApiMessage() {
    }

    public VKApiMessage(Parcel in) {
        id = in.readInt();
        date = in.readLong();
        peer_id = in.readInt();
        from_id = in.readInt();
        out = in.readInt() != 0;
        text = in.readString();
        text_unwrap = in.readString();
        read_state = in.readInt() != 0;
        important = in.readInt() != 0;
        attachments = in.readParcelable(VKAttachments.class.getClassLoader());
        fwd_messages = in.readParcelable(VKList.class.getClassLoader());
        action = in.readString();
        geo = in.readString();
    }

    /**
     * Fills the message from the API's message object. Returns null when there is no object (a
     * conversation without a last or pinned message), this message otherwise.
     */
    @Override
    public VKApiMessage parse(JSONObject from) throws JSONException {
        if (from == null) {
            return null;
        }
        fields = from;
        id = from.optInt("id");
        date = from.optLong("date");
        peer_id = from.optInt("peer_id");
        from_id = from.optInt("from_id");
        out = from.optInt("out") == 1;
        text = from.optString("text");
        text_unwrap = VKUtil.unwrapMentions(text);
        read_state = from.optInt("read_state") == 1;
        important = from.optBoolean("important");
        attachments = new VKAttachments(from.optJSONArray("attachments"));
        if (from.optJSONArray("fwd_messages") != null && from.getJSONArray("fwd_messages").length() > 0) {
            fwd_messages = new VKList<>(from.getJSONArray("fwd_messages"), VKApiMessage.class);
        }
        JSONObject actionObject = from.optJSONObject("action");
        action = actionObject != null ? actionObject.optString("type") : null;
        JSONObject point = from.optJSONObject("geo") != null ? from.getJSONObject("geo").optJSONObject("coordinates") : null;
        geo = point != null ? point.optDouble("latitude") + "," + point.optDouble("longitude") : null;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getPeerId() {
        return peer_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(date);
        dest.writeInt(peer_id);
        dest.writeInt(from_id);
        dest.writeInt(out ? 1 : 0);
        dest.writeString(text);
        dest.writeString(text_unwrap);
        dest.writeInt(read_state ? 1 : 0);
        dest.writeInt(important ? 1 : 0);
        dest.writeParcelable(attachments, flags);
        dest.writeParcelable(fwd_messages, flags);
        dest.writeString(action);
        dest.writeString(geo);
    }

    public static final Parcelable.Creator<VKApiMessage> CREATOR = new Parcelable.Creator<VKApiMessage>() {
        @Override
        public VKApiMessage createFromParcel(Parcel in) {
            return new VKApiMessage(in);
        }

        @Override
        public VKApiMessage[] newArray(int size) {
            return new VKApiMessage[size];
        }
    };
}
