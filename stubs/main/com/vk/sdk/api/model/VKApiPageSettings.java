/*
 * Stand-in for the social network SDK (com.vk.sdk): a public page's settings (groups.getSettings):
 * its category and subcategory among the public_category_list the answer offers, and the levels of
 * the services only a page has.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VKApiPageSettings extends VKApiCommunitySettings {
    public int public_category;
    public int public_subcategory;
    public List<VKApiCommunitySubjectGroup> public_category_list = new ArrayList<>();
    public int links;
    public int events;
    public int places;
    public int contacts;

    @Override
    protected void read(JSONObject from) {
        super.read(from);
        public_category = from.optInt("public_category");
        public_subcategory = from.optInt("public_subcategory");
        JSONArray list = from.optJSONArray("public_category_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            public_category_list.add(new VKApiCommunitySubjectGroup(list.optJSONObject(i)));
        }
        links = from.optInt("links");
        events = from.optInt("events");
        places = from.optInt("places");
        contacts = from.optInt("contacts");
    }
}
