/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of articles or links, parsed from an
 * API answer {count, items} whose items are article or link objects, bare or wrapped as in the
 * bookmarks' answer ({type: "article"|"link", <type>: {...}}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of articles and links; count is the total the server reports.
 */
public class VKArticleArray extends VKList<VKApiArticle> {

    /** Reads an item, unwrapping {type, <type>: {...}}; a wrapped link becomes a link. */
    private static final Parser<VKApiArticle> PARSER = new Parser<VKApiArticle>() {
        @Override
        public VKApiArticle parseObject(JSONObject object) throws Exception {
            String type = object.optString("type");
            JSONObject body = type.isEmpty() ? null : object.optJSONObject(type);
            if (body == null) {
                return new VKApiArticle().parse(object);
            }
            if (VKAttachments.TYPE_LINK.equals(type)) {
                return new VKApiArticle(VKAttachments.TYPE_LINK).parse(body);
            }
            return VKAttachments.TYPE_ARTICLE.equals(type) ? new VKApiArticle().parse(body) : null;
        }
    };

    public VKArticleArray() {
    }

    public VKArticleArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKArticleArray parse(JSONObject from) throws JSONException {
        fill(from, PARSER);
        return this;
    }

    public static final Parcelable.Creator<VKArticleArray> CREATOR = new Parcelable.Creator<VKArticleArray>() {
        @Override
        public VKArticleArray createFromParcel(Parcel in) {
            return new VKArticleArray(in);
        }

        @Override
        public VKArticleArray[] newArray(int size) {
            return new VKArticleArray[size];
        }
    };
}
