package com.welvevik.vkfree.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiUserFull;

import java.io.Serializable;

/**
 * The author of a post, comment or message as a list shows it: name and photo, kept by owner id
 * (a user's id, a community's negated id). It travels in intents both as a Parcelable and inside
 * Serializable lists.
 */
public class AuthorHolder implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /** The owner id: positive for a user, negative for a community. */
    public int id;
    public String name;
    /** The URL of the author's photo; null when there is none. */
    public String photo;
    /** A community's member count; 0 for a user. */
    public int memberCount;
    /** For a community: whether the user is its admin, and the admin's level. */
    public boolean isAdmin;
    public int adminLevel;
    /** As a chat shows its peer: online now, last seen (seconds), sex (1 female); not parcelled. */
    public boolean isOnline;
    public long lastSeen;
    public int sex;
    /** A community that may not message the user. */
    public boolean messagesBlocked;

    /** An author known only by id. */
    public AuthorHolder(int id) {
        this.id = id;
        name = "";
    }

    public AuthorHolder(VKApiUserFull user) {
        id = user.id;
        name = joinName(user.first_name, user.last_name);
        photo = photoOf(user);
        isOnline = user.online;
        lastSeen = user.last_seen;
        sex = user.sex;
    }

    public AuthorHolder(VKApiCommunityFull community) {
        id = -community.id;
        name = community.name;
        photo = photoOf(community);
        memberCount = community.members_count;
        isAdmin = community.is_admin;
        adminLevel = community.admin_level;
        messagesBlocked = !community.can_message;
    }

    protected AuthorHolder(Parcel in) {
        id = in.readInt();
        name = in.readString();
        photo = in.readString();
        memberCount = in.readInt();
        isAdmin = in.readInt() != 0;
        adminLevel = in.readInt();
        messagesBlocked = in.readInt() != 0;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getPhotoUrl() {
        return photo;
    }

    private static String joinName(String first, String last) {
        StringBuilder result = new StringBuilder();
        if (first != null) {
            result.append(first);
        }
        if (last != null && !last.isEmpty()) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(last);
        }
        return result.toString();
    }

    /** The 100 px photo, else the 50 px one, else the 200 px one. */
    private static String photoOf(VKApiOwner owner) {
        if (owner.photo_100 != null) {
            return owner.photo_100;
        }
        return owner.photo_50 != null ? owner.photo_50 : owner.photo_200;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeInt(memberCount);
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeInt(adminLevel);
        dest.writeInt(messagesBlocked ? 1 : 0);
    }

    public static final Parcelable.Creator<AuthorHolder> CREATOR = new Parcelable.Creator<AuthorHolder>() {
        @Override
        public AuthorHolder createFromParcel(Parcel in) {
            return new AuthorHolder(in);
        }

        @Override
        public AuthorHolder[] newArray(int size) {
            return new AuthorHolder[size];
        }
    };
}
