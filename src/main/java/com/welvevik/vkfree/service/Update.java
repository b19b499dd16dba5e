package com.welvevik.vkfree.service;

import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One long-poll update (the API's array, version 3): 4 a new message [4, id, flags, peer, time,
 * text, {from}, {attachments}], 2 flags set on a message [2, id, flags, peer], 6 and 7 incoming and
 * outgoing messages read [6, peer, id], 8 a friend online [8, -user], 61 a user typing [61, user],
 * 62 a user typing in a chat [62, user, chat].
 */
public class Update {
    /** Flags of a message. */
    private static final int UNREAD = 1;
    private static final int OUTBOX = 2;
    private static final int IMPORTANT = 8;

    public final int type;
    public int messageId;
    public long flags;
    public int peerId;
    public int userId;
    public long date;
    public String text;
    /** The message's extra fields: "from" in chats, attachments as "attach1_type", "attach1", ..., "fwd". */
    public final HashMap<String, String> params = new HashMap<>();

    public Update(JSONArray update) {
        type = update.optInt(0);
        switch (type) {
            case 4:
                readParams(update.optJSONObject(6));
                readParams(update.optJSONObject(7));
                date = update.optLong(4);
                text = update.optString(5);
                // falls through: id, flags and peer as in type 2
            case 2:
                messageId = update.optInt(1);
                flags = update.optLong(2);
                peerId = update.optInt(3);
                userId = params.containsKey("from") ? Integer.parseInt(params.get("from")) : peerId;
                break;
            case 6:
            case 7:
                peerId = update.optInt(1);
                messageId = update.optInt(2);
                break;
            case 8:
            case 61:
                peerId = Math.abs(update.optInt(1));
                userId = peerId;
                break;
            case 62:
                userId = update.optInt(1);
                peerId = update.optInt(2);
                break;
            default:
                break;
        }
    }

    private void readParams(JSONObject object) {
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, object.optString(key));
            }
        }
    }

    /** The new message of a type 4 update. */
    public VKApiMessage toMessage() {
        VKApiMessage message = new VKApiMessage();
        message.id = messageId;
        message.date = date;
        message.peer_id = peerId;
        message.out = (flags & OUTBOX) != 0;
        message.from_id = userId;
        message.text = text;
        message.text_unwrap = VKUtil.unwrapMentions(text);
        message.read_state = (flags & UNREAD) == 0;
        message.important = (flags & IMPORTANT) != 0;
        return message;
    }

    @Override
    public String toString() {
        return "Update{type=" + type + ", peer=" + peerId + ", message=" + messageId + "}";
    }
}
