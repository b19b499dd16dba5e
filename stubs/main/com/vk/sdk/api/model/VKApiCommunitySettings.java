/*
 * Stand-in for the social network SDK (com.vk.sdk): a community's settings as groups.getSettings
 * gives them ({title, description, address, website, wall, photos, ...}); the community's type
 * chooses their kind: a group's, an event's or a public page's.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * The settings every kind of community has: its texts and the services' levels (0 off).
 */
public abstract class VKApiCommunitySettings {
    public String title;
    public String description;
    /** The short address (screen name). */
    public String address;
    public String website;
    public int wall;
    public int photos;
    public int video;
    public int audio;
    public int docs;
    public int wiki;
    public int topics;

    /** The settings of a community of the type (VKApiCommunity.Type), read from the answer. */
    public static VKApiCommunitySettings parse(JSONObject from, int type) {
        VKApiCommunitySettings settings = type == VKApiCommunity.Type.PAGE ? new VKApiPageSettings()
                : type == VKApiCommunity.Type.EVENT ? new VKApiEventSettings() : new VKApiGroupSettings();
        settings.read(from);
        return settings;
    }

    protected void read(JSONObject from) {
        title = from.optString("title");
        description = from.optString("description");
        address = from.optString("address");
        website = from.optString("website");
        wall = from.optInt("wall");
        photos = from.optInt("photos");
        video = from.optInt("video");
        audio = from.optInt("audio");
        docs = from.optInt("docs");
        wiki = from.optInt("wiki");
        topics = from.optInt("topics");
    }
}
