/*
 * Stand-in for the social network SDK (com.vk.sdk): the users and communities an extended answer brings
 * beside its items ("profiles" and "groups").
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authors of an extended answer's items.
 */
public class VKApiProfiles extends VKApiModel {

    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();

    public VKApiProfiles() {
    }

    public VKApiProfiles(Parcel in) {
        profiles = new VKUsersArray(in);
        groups = new VKApiCommunityArray(in);
    }

    /** Reads the answer's "profiles" and "groups" arrays; an absent one stays empty. */
    @Override
    public VKApiProfiles parse(JSONObject from) throws JSONException {
        JSONArray users = from.optJSONArray("profiles");
        if (users != null) {
            profiles.fill(users, VKApiUserFull.class);
        }
        JSONArray communities = from.optJSONArray("groups");
        if (communities != null) {
            groups.fill(communities, VKApiCommunityFull.class);
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        profiles.writeToParcel(dest, flags);
        groups.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<VKApiProfiles> CREATOR = new Parcelable.Creator<VKApiProfiles>() {
        @Override
        public VKApiProfiles createFromParcel(Parcel in) {
            return new VKApiProfiles(in);
        }

        @Override
        public VKApiProfiles[] newArray(int size) {
            return new VKApiProfiles[size];
        }
    };
}
