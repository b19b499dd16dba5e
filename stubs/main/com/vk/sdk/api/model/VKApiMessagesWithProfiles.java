/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of messages with their authors and the
 * conversation, parsed from messages.getHistory, messages.search or messages.getImportantMessages
 * ({count, items, profiles, groups, conversations}, or {messages: {count, items}, profiles, groups}).
 */
package com.vk.sdk.api.model;

import com.vk.sdk.api.model.conversation.VKApiConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiMessagesWithProfiles extends VKApiModel {
    public VKMessagesArray messages = new VKMessagesArray();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();
    /** The conversation the page is of; null for a search over all of them. */
    public VKApiConversation conversation;

    @Override
    public VKApiMessagesWithProfiles parse(JSONObject from) throws JSONException {
        fields = from;
        messages.parse(from.optJSONObject("messages") != null ? from.getJSONObject("messages") : from);
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        if (from.optJSONArray("conversations") != null && from.getJSONArray("conversations").length() > 0) {
            conversation = new VKApiConversation().parse(from.getJSONArray("conversations").getJSONObject(0));
        }
        return this;
    }
}
