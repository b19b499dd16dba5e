/*
 * Stand-in for the social network SDK (com.vk.sdk): a subject or category a community can have
 * ({id, name}), shown by its name and ordered by its id.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiCommunitySubject implements Comparable<VKApiCommunitySubject> {
    private final int id;
    private final String name;

    public VKApiCommunitySubject(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public VKApiCommunitySubject(JSONObject from) {
        this(from.optInt("id"), from.optString("name"));
    }

    public int getId() {
        return id;
    }

    @Override
    public int compareTo(VKApiCommunitySubject other) {
        return Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
