/*
 * Stand-in for the social network SDK (com.vk.sdk): a community, parsed from the API's group
 * object ({id, name, screen_name, is_closed, type, is_admin, admin_level, is_member, photo_50,
 * photo_100, photo_200}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community: a group, a public page or an event (see Type), with the signed-in user's standing
 * in it.
 */
public class VKApiCommunity extends VKApiOwner {

    /** The kinds of community, from the API's type "group", "page" or "event". */
    public static class Type {
        public static final int GROUP = 0;
        public static final int PAGE = 1;
        public static final int EVENT = 2;
    }

    public String name;
    public String screen_name;
    /** 0 open, 1 closed, 2 private. */
    public int is_closed;
    /** One of the Type values. */
    public int type;
    public boolean is_admin;
    /** 1 moderator, 2 editor, 3 administrator; 0 when the user is none of these. */
    public int admin_level;
    public boolean is_member;

    public VKApiCommunity() {
    }

    public VKApiCommunity(Parcel in) {
        super(in);
        name = in.readString();
        screen_name = in.readString();
        is_closed = in.readInt();
        type = in.readInt();
        is_admin = in.readInt() != 0;
        admin_level = in.readInt();
        is_member = in.readInt() != 0;
    }

    @Override
    public VKApiCommunity parse(JSONObject from) throws JSONException {
        super.parse(from);
        name = ParseUtils.optString(from, "name");
        screen_name = ParseUtils.optString(from, "screen_name");
        is_closed = from.optInt("is_closed");
        String typeName = from.optString("type");
        if ("page".equals(typeName)) {
            type = Type.PAGE;
        } else if ("event".equals(typeName)) {
            type = Type.EVENT;
        } else {
            type = Type.GROUP;
        }
        is_admin = ParseUtils.parseBoolean(from, "is_admin");
        admin_level = is_admin ? from.optInt("admin_level") : 0;
        is_member = ParseUtils.parseBoolean(from, "is_member");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(screen_name);
        dest.writeInt(is_closed);
        dest.writeInt(type);
        dest.writeInt(is_admin ? 1 : 0);
        dest.writeInt(admin_level);
        dest.writeInt(is_member ? 1 : 0);
    }

    public static final Parcelable.Creator<VKApiCommunity> CREATOR = new Parcelable.Creator<VKApiCommunity>() {
        @Override
        public VKApiCommunity createFromParcel(Parcel in) {
            return new VKApiCommunity(in);
        }

        @Override
        public VKApiCommunity[] newArray(int size) {
            return new VKApiCommunity[size];
        }
    };
}
