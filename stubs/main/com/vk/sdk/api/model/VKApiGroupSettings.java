/*
 * Stand-in for the social network SDK (com.vk.sdk): a group's settings (groups.getSettings), with
 * its subject among the subject_list the answer offers and its access (0 open, 1 closed, 2 private).
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VKApiGroupSettings extends VKApiCommunitySettings {
    public int subject;
    public int access;
    public List<VKApiCommunitySubject> subject_list = new ArrayList<>();

    @Override
    protected void read(JSONObject from) {
        super.read(from);
        subject = from.optInt("subject");
        access = from.optInt("access");
        JSONArray list = from.optJSONArray("subject_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            subject_list.add(new VKApiCommunitySubject(list.optJSONObject(i)));
        }
    }
}
