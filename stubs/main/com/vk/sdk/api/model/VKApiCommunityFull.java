/*
 * Stand-in for the social network SDK (com.vk.sdk): a community with the fields of its profile,
 * parsed from the API's group object as groups.getById gives it with extra fields (ban_info, city,
 * contacts, counters, crop_photo, description, links, market, member_status, members_count, site,
 * start_date, status, ...).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community's profile. Flags the API leaves out read as false, numbers as 0 and texts and
 * objects as null.
 */
public class VKApiCommunityFull extends VKApiCommunity {

    /** The API's member_status of a user who asked to join. */
    private static final int MEMBER_STATUS_REQUEST_SENT = 4;

    public String description;
    public String status;
    /** The track shown as the status, or null. */
    public VKApiAudio status_audio;
    public String site;
    public VKApiCity city;
    public int members_count;
    /**
     * For an event its start, in seconds since the epoch; for a public page its founding date as
     * the number YYYYMMDD, where a part left out is 0. 0 when not given.
     */
    public long start_date;
    /** The contacts that name a user. */
    public VKList<Contact> contacts;
    /** Every contact, also those given only by an e-mail address. */
    public VKList<Contact> full_contacts;
    public VKList<VKApiLink> links;
    public Counters counters;
    /** The signed-in user's ban in this community, or null when not banned. */
    public BanInfo banInfo;
    /** The community's market section, or null when it has none. */
    public Market market;
    /** Whether the signed-in user asked to join and was not yet let in. */
    public boolean is_request;
    public boolean is_favorite;
    public boolean is_subscribed;
    public boolean can_post;
    public boolean can_see_all_posts;
    public boolean can_message;
    public boolean can_create_topic;
    public boolean can_create_album;
    public boolean can_upload_doc;
    /** The photo the avatar was cut from (crop_photo), or null. */
    public VKApiPhoto photo_avatar;

    public VKApiCommunityFull() {
    }

    public VKApiCommunityFull(Parcel in) {
        super(in);
        description = in.readString();
        status = in.readString();
        status_audio = in.readParcelable(VKApiAudio.class.getClassLoader());
        site = in.readString();
        city = in.readParcelable(VKApiCity.class.getClassLoader());
        members_count = in.readInt();
        start_date = in.readLong();
        contacts = in.readParcelable(VKList.class.getClassLoader());
        full_contacts = in.readParcelable(VKList.class.getClassLoader());
        links = in.readParcelable(VKList.class.getClassLoader());
        counters = in.readParcelable(Counters.class.getClassLoader());
        banInfo = in.readParcelable(BanInfo.class.getClassLoader());
        market = in.readParcelable(Market.class.getClassLoader());
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        is_request = flags[0];
        is_favorite = flags[1];
        is_subscribed = flags[2];
        can_post = flags[3];
        can_see_all_posts = flags[4];
        can_message = flags[5];
        can_create_topic = flags[6];
        can_create_album = flags[7];
        can_upload_doc = flags[8];
        photo_avatar = in.readParcelable(VKApiPhoto.class.getClassLoader());
    }

    @Override
    public VKApiCommunityFull parse(JSONObject from) throws JSONException {
        super.parse(from);
        description = ParseUtils.optString(from, "description");
        status = ParseUtils.optString(from, "status");
        JSONObject audio = from.optJSONObject("status_audio");
        status_audio = audio != null ? (VKApiAudio) new VKApiAudio().parse(audio) : null;
        site = ParseUtils.optString(from, "site");
        JSONObject cityObject = from.optJSONObject("city");
        city = cityObject != null ? new VKApiCity().parse(cityObject) : null;
        members_count = from.optInt("members_count");
        start_date = from.optLong("start_date");

        contacts = null;
        full_contacts = null;
        JSONArray contactsArray = from.optJSONArray("contacts");
        if (contactsArray != null) {
            full_contacts = new VKList<>(contactsArray, Contact.class);
            contacts = new VKList<>();
            for (Contact contact : full_contacts) {
                if (contact.user != null) {
                    contacts.add(contact);
                }
            }
            contacts.count = contacts.size();
        }
        JSONArray linksArray = from.optJSONArray("links");
        links = linksArray != null ? new VKList<>(linksArray, VKApiLink.class) : null;
        JSONObject countersObject = from.optJSONObject("counters");
        counters = countersObject != null ? new Counters().parse(countersObject) : null;
        JSONObject ban = from.optJSONObject("ban_info");
        banInfo = ban != null ? new BanInfo().parse(ban) : null;
        JSONObject marketObject = from.optJSONObject("market");
        market = marketObject != null && ParseUtils.parseBoolean(marketObject, "enabled")
                ? new Market().parse(marketObject) : null;

        is_request = from.optInt("member_status") == MEMBER_STATUS_REQUEST_SENT;
        is_favorite = ParseUtils.parseBoolean(from, "is_favorite");
        is_subscribed = ParseUtils.parseBoolean(from, "is_subscribed");
        can_post = ParseUtils.parseBoolean(from, "can_post");
        can_see_all_posts = ParseUtils.parseBoolean(from, "can_see_all_posts");
        can_message = ParseUtils.parseBoolean(from, "can_message");
        can_create_topic = ParseUtils.parseBoolean(from, "can_create_topic");
        can_create_album = ParseUtils.parseBoolean(from, "can_create_album");
        can_upload_doc = ParseUtils.parseBoolean(from, "can_upload_doc");
        JSONObject cropPhoto = from.optJSONObject("crop_photo");
        JSONObject avatar = cropPhoto != null ? cropPhoto.optJSONObject("photo") : null;
        photo_avatar = avatar != null ? new VKApiPhoto().parse(avatar) : null;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeParcelable(status_audio, flags);
        dest.writeString(site);
        dest.writeParcelable(city, flags);
        dest.writeInt(members_count);
        dest.writeLong(start_date);
        dest.writeParcelable(contacts, flags);
        dest.writeParcelable(full_contacts, flags);
        dest.writeParcelable(links, flags);
        dest.writeParcelable(counters, flags);
        dest.writeParcelable(banInfo, flags);
        dest.writeParcelable(market, flags);
        dest.writeBooleanArray(new boolean[]{is_request, is_favorite, is_subscribed, can_post,
                can_see_all_posts, can_message, can_create_topic, can_create_album, can_upload_doc});
        dest.writeParcelable(photo_avatar, flags);
    }

    public static final Parcelable.Creator<VKApiCommunityFull> CREATOR = new Parcelable.Creator<VKApiCommunityFull>() {
        @Override
        public VKApiCommunityFull createFromParcel(Parcel in) {
            return new VKApiCommunityFull(in);
        }

        @Override
        public VKApiCommunityFull[] newArray(int size) {
            return new VKApiCommunityFull[size];
        }
    };

    /**
     * A contact of the community (an item of the API's "contacts": {user_id, desc, email}). Its
     * user is read from a "user" object in the item when the answer holds one, else it is a user
     * with only the id; null when the contact names no user.
     */
    public static class Contact extends VKApiModel implements Identifiable {
        public VKApiUser user;
        /** The contact's role, e.g. "Press office", or null. */
        public String desc;
        public String email;
        private int user_id;

        public Contact() {
        }

        public Contact(Parcel in) {
            user_id = in.readInt();
            user = in.readParcelable(VKApiUser.class.getClassLoader());
            desc = in.readString();
            email = in.readString();
        }

        @Override
        public Contact parse(JSONObject from) throws JSONException {
            fields = from;
            user_id = from.optInt("user_id");
            JSONObject userObject = from.optJSONObject("user");
            if (userObject != null) {
                user = new VKApiUser().parse(userObject);
                user_id = user.id;
            } else if (user_id != 0) {
                user = new VKApiUser();
                user.id = user_id;
                user.first_name = "";
                user.last_name = "";
                user.full_name = "";
            } else {
                user = null;
            }
            desc = ParseUtils.optString(from, "desc");
            email = ParseUtils.optString(from, "email");
            return this;
        }

        /** The contact's user id; 0 when the contact is only an e-mail address. */
        @Override
        public int getId() {
            return user_id;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(user_id);
            dest.writeParcelable(user, flags);
            dest.writeString(desc);
            dest.writeString(email);
        }

        public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
            @Override
            public Contact createFromParcel(Parcel in) {
                return new Contact(in);
            }

            @Override
            public Contact[] newArray(int size) {
                return new Contact[size];
            }
        };
    }

    /** The numbers of the community's sections (the API's "counters"); one left out is 0. */
    public static class Counters extends VKApiModel {
        public int topics;
        public int videos;
        public int stories;
        public int docs;

        public Counters() {
        }

        public Counters(Parcel in) {
            topics = in.readInt();
            videos = in.readInt();
            stories = in.readInt();
            docs = in.readInt();
        }

        @Override
        public Counters parse(JSONObject from) {
            fields = from;
            topics = from.optInt("topics");
            videos = from.optInt("videos");
            stories = from.optInt("stories");
            docs = from.optInt("docs");
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(topics);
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

    /** A ban's terms (the API's "ban_info": {end_date, reason, comment, comment_visible}). */
    public static class BanInfo extends VKApiModel {
        /** When the ban ends, in seconds since the epoch; 0 for a ban without end. */
        public int endDate;
        /** 0 other, 1 spam, 2 verbal abuse, 3 strong language, 4 irrelevant messages. */
        public int reason;
        public String comment;
        public boolean commentVisible;

        public BanInfo() {
        }

        public BanInfo(Parcel in) {
            endDate = in.readInt();
            reason = in.readInt();
            comment = in.readString();
            commentVisible = in.readInt() == 1;
        }

        @Override
        public BanInfo parse(JSONObject from) {
            fields = from;
            endDate = from.optInt("end_date");
            reason = from.optInt("reason");
            comment = ParseUtils.optString(from, "comment");
            commentVisible = from.optInt("comment_visible") == 1;
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(endDate);
            dest.writeInt(reason);
            dest.writeString(comment);
            dest.writeInt(commentVisible ? 1 : 0);
        }

        public static final Parcelable.Creator<BanInfo> CREATOR = new Parcelable.Creator<BanInfo>() {
            @Override
            public BanInfo createFromParcel(Parcel in) {
                return new BanInfo(in);
            }

            @Override
            public BanInfo[] newArray(int size) {
                return new BanInfo[size];
            }
        };
    }

    /**
     * The community's market section (the API's "market" when enabled): contact_id is the user
     * buyers write to, -1 when none is set.
     */
    public static class Market extends VKApiModel {
        public int contact_id;

        public Market() {
        }

        public Market(Parcel in) {
            contact_id = in.readInt();
        }

        @Override
        public Market parse(JSONObject from) {
            fields = from;
            contact_id = from.optInt("contact_id", -1);
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(contact_id);
        }

        public static final Parcelable.Creator<Market> CREATOR = new Parcelable.Creator<Market>() {
            @Override
            public Market createFromParcel(Parcel in) {
                return new Market(in);
            }

            @Override
            public Market[] newArray(int size) {
                return new Market[size];
            }
        };
    }
}
