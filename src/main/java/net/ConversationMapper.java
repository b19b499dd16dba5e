package net;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.vk.sdk.api.model.conversation.VKApiConversations;
import com.welvevik.vkfree.storage.manager.ConversationStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns a page of messages.getConversations into list items: each conversation with the authors
 * it shows (the user or group it is with, and the sender of its last message), and keeps the page
 * in the conversation cache for the next start.
 */
public class ConversationMapper {

    /** Chat peers start here; below it a peer is a user (above 0) or a group (below 0). */
    private static final int CHAT_PEER_START = 2000000000;

    public static ArrayList<ConversationStorage.ConversationItem> toItems(VKApiConversations vkConversations) {
        // Authors by key: users by id, groups by their negated id, as peer and sender ids give them.
        HashMap<Integer, AuthorHolder> holders = new HashMap<>();
        HashMap<Integer, JSONObject> jsons = new HashMap<>();
        if (vkConversations.getProfiles() != null) {
            for (VKApiUserFull user : vkConversations.getProfiles()) {
                holders.put(user.id, new AuthorHolder(user));
                jsons.put(user.id, user.fields);
            }
        }
        if (vkConversations.getGroups() != null) {
            for (VKApiCommunityFull group : vkConversations.getGroups()) {
                holders.put(-group.id, new AuthorHolder(group));
                jsons.put(-group.id, group.fields);
            }
        }

        ArrayList<ConversationStorage.ConversationItem> items = new ArrayList<>();
        ArrayList<VKApiConversation> conversations = new ArrayList<>();
        ArrayList<JSONObject> authorsJson = new ArrayList<>();
        if (vkConversations.getItems() == null) {
            return items;
        }
        for (VKApiConversation conversation : vkConversations.getItems()) {
            HashMap<Integer, AuthorHolder> authors = new HashMap<>();
            JSONObject json = new JSONObject();
            for (int id : authorIds(conversation)) {
                AuthorHolder holder = holders.get(id);
                if (holder == null) {
                    continue;
                }
                authors.put(id, holder);
                if (jsons.get(id) != null) {
                    try {
                        json.put(String.valueOf(id), jsons.get(id));
                    } catch (JSONException ignored) {
                        // keys are plain numbers, so this doesn't happen
                    }
                }
            }
            items.add(new ConversationStorage.ConversationItem(conversation, authors));
            conversations.add(conversation);
            authorsJson.add(json);
        }

        ConversationStorage.save(conversations, authorsJson);
        return items;
    }

    /** The peer (when it is a user or group) and the sender of the last message. */
    private static Set<Integer> authorIds(VKApiConversation conversation) {
        Set<Integer> ids = new LinkedHashSet<>();
        int peerId = conversation.getDialogId();
        if (peerId != 0 && peerId < CHAT_PEER_START) {
            ids.add(peerId);
        }
        if (conversation.fields != null) {
            JSONObject lastMessage = conversation.fields.optJSONObject("last_message");
            if (lastMessage != null && lastMessage.optInt("from_id") != 0) {
                ids.add(lastMessage.optInt("from_id"));
            }
        }
        return ids;
    }
}
