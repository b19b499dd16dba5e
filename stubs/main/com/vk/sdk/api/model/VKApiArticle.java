/*
 * Stand-in for the social network SDK (com.vk.sdk): an article, parsed from the API's article
 * object ({id, owner_id, title, url, access_key, ...}), or a plain link parsed the same way from
 * the API's link object ({url, title, ...}, which has no ids).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article or a link: where it leads (url) and its title. An article is named as an attachment
 * by its ids, a link by its URL.
 */
public class VKApiArticle extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public String title;
    public String url;
    public String access_key;
    /** "article", or "link" for a plain link. */
    private String type = VKAttachments.TYPE_ARTICLE;

    public VKApiArticle() {
    }

    /** An item of the given kind: VKAttachments.TYPE_ARTICLE or VKAttachments.TYPE_LINK. */
    VKApiArticle(String type) {
        this.type = type;
    }

    public VKApiArticle(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        url = in.readString();
        access_key = in.readString();
        type = in.readString();
    }

    @Override
    public VKApiArticle parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        url = from.optString("url");
        access_key = from.optString("access_key", null);
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    /** The title to show: the title, or the URL when there is none. */
    public String getTitle() {
        return TextUtils.isEmpty(title) ? url : title;
    }

    @Override
    public CharSequence toAttachmentString() {
        if (VKAttachments.TYPE_LINK.equals(type)) {
            return url;
        }
        return VKAttachments.toAttachmentString(type, owner_id, id, access_key);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(access_key);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<VKApiArticle> CREATOR = new Parcelable.Creator<VKApiArticle>() {
        @Override
        public VKApiArticle createFromParcel(Parcel in) {
            return new VKApiArticle(in);
        }

        @Override
        public VKApiArticle[] newArray(int size) {
            return new VKApiArticle[size];
        }
    };
}
