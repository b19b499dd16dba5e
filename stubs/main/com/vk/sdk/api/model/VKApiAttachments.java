/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of a conversation's attachments, parsed
 * from the API's messages.getHistoryAttachments answer ({items: [{attachment: {type, <type>: {...}}}],
 * next_from}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a conversation's attachments; next_from is the cursor of the next page, null on the
 * last one.
 */
public class VKApiAttachments extends VKApiModel {

    public String next_from;
    private VKAttachments items = new VKAttachments();

    public VKApiAttachments() {
    }

    public VKApiAttachments(Parcel in) {
        next_from = in.readString();
        items = in.readParcelable(VKAttachments.class.getClassLoader());
    }

    @Override
    public VKApiAttachments parse(JSONObject from) throws JSONException {
        fields = from;
        next_from = from.isNull("next_from") ? null : from.optString("next_from");
        items = new VKAttachments();
        items.fill(from.optJSONArray("items"), new VKList.Parser<VKAttachments.VKApiAttachment>() {
            @Override
            public VKAttachments.VKApiAttachment parseObject(JSONObject object) throws Exception {
                return VKAttachments.parseAttachment(object.optJSONObject("attachment"));
            }
        });
        return this;
    }

    /** The photos among the page's attachments, in their order. */
    public VKPhotoArray getAsPhotoArray() {
        VKPhotoArray photos = new VKPhotoArray();
        for (VKAttachments.VKApiAttachment attachment : items) {
            if (attachment instanceof VKApiPhoto) {
                photos.add((VKApiPhoto) attachment);
            }
        }
        photos.count = photos.size();
        return photos;
    }

    /** The links and articles among the page's attachments, in their order. */
    public VKArticleArray getAsLinkArray() {
        VKArticleArray links = new VKArticleArray();
        for (VKAttachments.VKApiAttachment attachment : items) {
            if (attachment instanceof VKApiArticle) {
                links.add((VKApiArticle) attachment);
            }
        }
        links.count = links.size();
        return links;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(next_from);
        dest.writeParcelable(items, flags);
    }

    public static final Parcelable.Creator<VKApiAttachments> CREATOR = new Parcelable.Creator<VKApiAttachments>() {
        @Override
        public VKApiAttachments createFromParcel(Parcel in) {
            return new VKApiAttachments(in);
        }

        @Override
        public VKApiAttachments[] newArray(int size) {
            return new VKApiAttachments[size];
        }
    };
}
