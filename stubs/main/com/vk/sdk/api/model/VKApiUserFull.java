/*
 * Stand-in for the social network SDK (com.vk.sdk): a user with the fields of a full profile,
 * parsed from the API's user object as users.get gives it with extra fields (bdate, city,
 * counters, crop_photo, relation, universities, connections, contacts, last_seen, ...).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile. Flags the API leaves out read as false, numbers as 0 and texts and objects as
 * null. deactivated "banned" or "deleted" sets is_banned or is_deleted.
 */
public class VKApiUserFull extends VKApiUser {

    /** The birthday as the API writes it: "D.M.YYYY", or "D.M" when the year is hidden. */
    public String bdate;
    /** Day and month (1-12) of the birthday; 0 when unknown. */
    public int bDay;
    public int bMonth;
    /** 1 female, 2 male, 0 not given. */
    public int sex;
    public String screen_name;
    public String status;
    /** The track shown as the status, or null. */
    public VKApiAudio status_audio;
    public VKApiCity city;
    public VKApiCountry country;
    public String maiden_name;
    public String home_town;
    /** Who sees the birthday (account.getProfileInfo): 0 nobody, 1 the full date, 2 day and month. */
    public int bdate_visibility;
    /** The name change waiting for review (account.getProfileInfo), or null. */
    public VKEditProfileResponse.NameRequest name_request;
    public String mobile_phone;
    public String skype;
    public String twitter;
    public String instagram;
    /** The API's relation code (1 single ... 8 in a civil union), 0 when not given. */
    public int relation;
    /** The partner named in relation, or null. */
    public VKApiUser relationPartner;
    public VKList<VKApiUniversity> universities;
    public Counters counters;
    /** When the user was last online, in seconds since the epoch; 0 when unknown. */
    public long last_seen;
    /**
     * The signed-in user's friendship with this user (the API's friend_status): 0 none, 1 request
     * sent, 2 request received, 3 friends.
     */
    public int friendshipStatus;
    public boolean blacklisted_by_me;
    public boolean can_post;
    public boolean can_write_private_message;
    public boolean can_access_closed;
    public boolean is_closed;
    public boolean is_favorite;
    public boolean is_subscribed;
    public boolean is_banned;
    public boolean is_deleted;
    public String photo_200_orig;
    /** The avatar's copies by size letter, from the photo_* fields; never null after parsing. */
    public VKPhotoSizes photo;
    /** The photo the avatar was cut from (crop_photo), or null. */
    public VKApiPhoto photo_avatar;
    /** Set by the app (not the API) on the copies it shows in a list's top block. */
    public boolean mIsSpecialId;

    public VKApiUserFull() {
    }

    public VKApiUserFull(JSONObject from) throws JSONException {
        parse(from);
    }

    public VKApiUserFull(Parcel in) {
        super(in);
        bdate = in.readString();
        bDay = in.readInt();
        bMonth = in.readInt();
        sex = in.readInt();
        screen_name = in.readString();
        status = in.readString();
        status_audio = in.readParcelable(VKApiAudio.class.getClassLoader());
        city = in.readParcelable(VKApiCity.class.getClassLoader());
        country = in.readParcelable(VKApiCountry.class.getClassLoader());
        maiden_name = in.readString();
        home_town = in.readString();
        bdate_visibility = in.readInt();
        name_request = in.readParcelable(VKEditProfileResponse.NameRequest.class.getClassLoader());
        mobile_phone = in.readString();
        skype = in.readString();
        twitter = in.readString();
        instagram = in.readString();
        relation = in.readInt();
        relationPartner = in.readParcelable(VKApiUser.class.getClassLoader());
        universities = in.readParcelable(VKList.class.getClassLoader());
        counters = in.readParcelable(Counters.class.getClassLoader());
        last_seen = in.readLong();
        friendshipStatus = in.readInt();
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        blacklisted_by_me = flags[0];
        can_post = flags[1];
        can_write_private_message = flags[2];
        can_access_closed = flags[3];
        is_closed = flags[4];
        is_favorite = flags[5];
        is_subscribed = flags[6];
        is_banned = flags[7];
        is_deleted = flags[8];
        photo_200_orig = in.readString();
        photo = in.readParcelable(VKPhotoSizes.class.getClassLoader());
        photo_avatar = in.readParcelable(VKApiPhoto.class.getClassLoader());
        mIsSpecialId = in.readInt() != 0;
    }

    @Override
    public VKApiUserFull parse(JSONObject from) throws JSONException {
        super.parse(from);
        bdate = ParseUtils.optString(from, "bdate");
        parseBirthday();
        sex = from.optInt("sex");
        screen_name = ParseUtils.optString(from, "screen_name");
        status = ParseUtils.optString(from, "status");
        JSONObject audio = from.optJSONObject("status_audio");
        status_audio = audio != null ? (VKApiAudio) new VKApiAudio().parse(audio) : null;
        JSONObject cityObject = from.optJSONObject("city");
        city = cityObject != null ? new VKApiCity().parse(cityObject) : null;
        JSONObject countryObject = from.optJSONObject("country");
        country = countryObject != null ? new VKApiCountry().parse(countryObject) : null;
        maiden_name = ParseUtils.optString(from, "maiden_name");
        home_town = ParseUtils.optString(from, "home_town");
        bdate_visibility = from.optInt("bdate_visibility");
        name_request = VKEditProfileResponse.NameRequest.of(from);
        mobile_phone = ParseUtils.optString(from, "mobile_phone");
        skype = ParseUtils.optString(from, "skype");
        twitter = ParseUtils.optString(from, "twitter");
        instagram = ParseUtils.optString(from, "instagram");
        relation = from.optInt("relation");
        JSONObject partner = from.optJSONObject("relation_partner");
        relationPartner = partner != null ? new VKApiUser().parse(partner) : null;
        JSONArray universitiesArray = from.optJSONArray("universities");
        universities = universitiesArray != null ? new VKList<>(universitiesArray, VKApiUniversity.class) : null;
        JSONObject countersObject = from.optJSONObject("counters");
        counters = countersObject != null ? new Counters().parse(countersObject) : null;
        JSONObject lastSeen = from.optJSONObject("last_seen");
        last_seen = lastSeen != null ? lastSeen.optLong("time") : 0;
        friendshipStatus = from.optInt("friend_status");
        blacklisted_by_me = ParseUtils.parseBoolean(from, "blacklisted_by_me");
        can_post = ParseUtils.parseBoolean(from, "can_post");
        can_write_private_message = ParseUtils.parseBoolean(from, "can_write_private_message");
        can_access_closed = ParseUtils.parseBoolean(from, "can_access_closed");
        is_closed = ParseUtils.parseBoolean(from, "is_closed");
        is_favorite = ParseUtils.parseBoolean(from, "is_favorite");
        is_subscribed = ParseUtils.parseBoolean(from, "is_subscribed");
        String deactivated = from.optString("deactivated");
        is_banned = "banned".equals(deactivated);
        is_deleted = "deleted".equals(deactivated);
        photo_200_orig = ParseUtils.optString(from, "photo_200_orig");
        photo = new VKPhotoSizes();
        addPhotoSize(photo_50, 50, 's');
        addPhotoSize(photo_100, 100, 'm');
        addPhotoSize(photo_200, 200, 'p');
        addPhotoSize(ParseUtils.optString(from, "photo_400_orig"), 400, 'q');
        JSONObject cropPhoto = from.optJSONObject("crop_photo");
        JSONObject avatar = cropPhoto != null ? cropPhoto.optJSONObject("photo") : null;
        photo_avatar = avatar != null ? new VKApiPhoto().parse(avatar) : null;
        return this;
    }

    /** Reads bDay and bMonth from bdate ("D.M" or "D.M.YYYY"); both 0 when it can't be read. */
    private void parseBirthday() {
        bDay = 0;
        bMonth = 0;
        if (bdate == null) {
            return;
        }
        String[] parts = bdate.split("\\.");
        if (parts.length < 2) {
            return;
        }
        try {
            int day = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            if (day >= 1 && day <= 31 && month >= 1 && month <= 12) {
                bDay = day;
                bMonth = month;
            }
        } catch (NumberFormatException e) {
            // not a date: left unknown
        }
    }

    /**
     * Adds one avatar copy. The square copies are named after their width; they get the size
     * letters of the API's cropped sizes of about that width.
     */
    private void addPhotoSize(String url, int width, char type) {
        if (url != null && !url.isEmpty()) {
            photo.add(new VKApiPhotoSize(url, width, width, type));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bdate);
        dest.writeInt(bDay);
        dest.writeInt(bMonth);
        dest.writeInt(sex);
        dest.writeString(screen_name);
        dest.writeString(status);
        dest.writeParcelable(status_audio, flags);
        dest.writeParcelable(city, flags);
        dest.writeParcelable(country, flags);
        dest.writeString(maiden_name);
        dest.writeString(home_town);
        dest.writeInt(bdate_visibility);
        dest.writeParcelable(name_request, flags);
        dest.writeString(mobile_phone);
        dest.writeString(skype);
        dest.writeString(twitter);
        dest.writeString(instagram);
        dest.writeInt(relation);
        dest.writeParcelable(relationPartner, flags);
        dest.writeParcelable(universities, flags);
        dest.writeParcelable(counters, flags);
        dest.writeLong(last_seen);
        dest.writeInt(friendshipStatus);
        dest.writeBooleanArray(new boolean[]{blacklisted_by_me, can_post, can_write_private_message,
                can_access_closed, is_closed, is_favorite, is_subscribed, is_banned, is_deleted});
        dest.writeString(photo_200_orig);
        dest.writeParcelable(photo, flags);
        dest.writeParcelable(photo_avatar, flags);
        dest.writeInt(mIsSpecialId ? 1 : 0);
    }

    public static final Parcelable.Creator<VKApiUserFull> CREATOR = new Parcelable.Creator<VKApiUserFull>() {
        @Override
        public VKApiUserFull createFromParcel(Parcel in) {
            return new VKApiUserFull(in);
        }

        @Override
        public VKApiUserFull[] newArray(int size) {
            return new VKApiUserFull[size];
        }
    };

    /**
     * The numbers a profile shows (the API's user "counters" object); a counter the API leaves
     * out is 0.
     */
    public static class Counters extends VKApiModel {
        public int friends;
        public int followers;
        public int pages;
        public int subscriptions;
        public int videos;
        public int stories;
        public int docs;

        public Counters() {
        }

        public Counters(Parcel in) {
            friends = in.readInt();
            followers = in.readInt();
            pages = in.readInt();
            subscriptions = in.readInt();
            videos = in.readInt();
            stories = in.readInt();
            docs = in.readInt();
        }

        @Override
        public Counters parse(JSONObject from) {
            fields = from;
            friends = from.optInt("friends");
            followers = from.optInt("followers");
            pages = from.optInt("pages");
            subscriptions = from.optInt("subscriptions");
            videos = from.optInt("videos");
            stories = from.optInt("stories");
            docs = from.optInt("docs");
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(friends);
            dest.writeInt(followers);
            dest.writeInt(pages);
            dest.writeInt(subscriptions);
            dest.writeInt(videos);
            dest.writeInt(stories);
            dest.writeInt(docs);
        }

        public static final Parcelable.Creator<Counters> CREATOR = new Parcelable.Creator<Counters>() {
            @Override
            public Counters createFromParcel(Parcel in) {
                return new Counters(in);
            }

            @Override
            public Counters[] newArray(int size) {
                return new Counters[size];
            }
        };
    }
}
