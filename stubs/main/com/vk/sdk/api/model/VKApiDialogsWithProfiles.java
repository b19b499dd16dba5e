/*
 * Stand-in for the social network SDK (com.vk.sdk): messages found by id with their authors, parsed
 * from messages.getById ({count, items, profiles, groups}).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiDialogsWithProfiles extends VKApiModel {
    public VKMessagesArray dialogs = new VKMessagesArray();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();

    @Override
    public VKApiDialogsWithProfiles parse(JSONObject from) throws JSONException {
        fields = from;
        dialogs.parse(from);
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        return this;
    }
}
