/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of the news feed, parsed from the API's
 * newsfeed.get answer ({items, profiles, groups, next_from}), whose items are
 * {type, source_id, post_id, date, text, attachments, ...}.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the news feed. Only items of type "post" (or without a type) are kept, as posts, and
 * those of type "ads" as their first ad's post with the ad's information;
 * profiles and groups are the users and communities they name; next_from is the cursor of the
 * next page, null on the last one.
 */
public class VKApiNews extends VKApiModel {

    private static final String TYPE_POST = "post";
    private static final String TYPE_ADS = "ads";

    public VKList<VKApiPost> items = new VKList<>();
    public VKUsersArray profiles = new VKUsersArray();
    public VKApiCommunityArray groups = new VKApiCommunityArray();
    public String next_from;

    public VKApiNews() {
    }

    public VKApiNews(Parcel in) {
        items = in.readParcelable(VKList.class.getClassLoader());
        profiles = in.readParcelable(VKUsersArray.class.getClassLoader());
        groups = in.readParcelable(VKApiCommunityArray.class.getClassLoader());
        next_from = in.readString();
    }

    @Override
    public VKApiNews parse(JSONObject from) throws JSONException {
        fields = from;
        items = new VKList<>();
        items.fill(from.optJSONArray("items"), new VKList.Parser<VKApiPost>() {
            @Override
            public VKApiPost parseObject(JSONObject object) throws Exception {
                String type = object.optString("type", TYPE_POST);
                if (TYPE_ADS.equals(type)) {
                    VKApiPost post = new VKApiPost().parse(object.getJSONArray("ads").getJSONObject(0).getJSONObject("post"));
                    post.adInfo = VKApiAdInfo.parse(object);
                    return post;
                }
                return TYPE_POST.equals(type) ? new VKApiPost().parse(object) : null;
            }
        });
        profiles = new VKUsersArray();
        profiles.fill(from.optJSONArray("profiles"), VKApiUserFull.class);
        groups = new VKApiCommunityArray();
        groups.fill(from.optJSONArray("groups"), VKApiCommunityFull.class);
        next_from = from.isNull("next_from") ? null : from.optString("next_from");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(items, flags);
        dest.writeParcelable(profiles, flags);
        dest.writeParcelable(groups, flags);
        dest.writeString(next_from);
    }

    public static final Parcelable.Creator<VKApiNews> CREATOR = new Parcelable.Creator<VKApiNews>() {
        @Override
        public VKApiNews createFromParcel(Parcel in) {
            return new VKApiNews(in);
        }

        @Override
        public VKApiNews[] newArray(int size) {
            return new VKApiNews[size];
        }
    };
}
