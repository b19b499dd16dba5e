/*
 * Stand-in for the social network SDK (com.vk.sdk): a public page's category with its
 * subcategories ({id, name, subtypes_list}).
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VKApiCommunitySubjectGroup extends VKApiCommunitySubject {
    public List<VKApiCommunitySubject> subtypes_list = new ArrayList<>();

    public VKApiCommunitySubjectGroup(JSONObject from) {
        super(from);
        JSONArray list = from.optJSONArray("subtypes_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            subtypes_list.add(new VKApiCommunitySubject(list.optJSONObject(i)));
        }
    }
}
