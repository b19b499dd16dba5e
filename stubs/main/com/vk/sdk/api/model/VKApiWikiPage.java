/*
 * Stand-in for the social network SDK (com.vk.sdk): a community's wiki page, parsed from the API's
 * page object ({id, group_id, title, view_url, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wiki page of a community (group_id, positive).
 */
public class VKApiWikiPage extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int group_id;
    public String title;
    /** The page's address on the site. */
    public String view_url;

    public VKApiWikiPage() {
    }

    public VKApiWikiPage(Parcel in) {
        id = in.readInt();
        group_id = in.readInt();
        title = in.readString();
        view_url = in.readString();
    }

    @Override
    public VKApiWikiPage parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        group_id = from.optInt("group_id");
        title = from.optString("title");
        view_url = from.optString("view_url");
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    /** "page-{group_id}_{id}": the page's owner is its community, whose owner id is negative. */
    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), -group_id, id, null);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_WIKI_PAGE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(group_id);
        dest.writeString(title);
        dest.writeString(view_url);
    }

    public static final Parcelable.Creator<VKApiWikiPage> CREATOR = new Parcelable.Creator<VKApiWikiPage>() {
        @Override
        public VKApiWikiPage createFromParcel(Parcel in) {
            return new VKApiWikiPage(in);
        }

        @Override
        public VKApiWikiPage[] newArray(int size) {
            return new VKApiWikiPage[size];
        }
    };
}
