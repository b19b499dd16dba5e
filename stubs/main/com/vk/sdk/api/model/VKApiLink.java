/*
 * Stand-in for the social network SDK (com.vk.sdk): a link attached to a post, parsed from the
 * API's link object ({url, title, ...}) or a community's link ({url, name, desc}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link attachment: where it leads (url) and its title. It is named as an attachment by its URL.
 */
public class VKApiLink extends VKApiArticle {

    public VKApiLink() {
        super(VKAttachments.TYPE_LINK);
    }

    public VKApiLink(Parcel in) {
        super(in);
    }

    /** A community's link ({url, name, desc}) names its title "name". */
    @Override
    public VKApiLink parse(JSONObject from) throws JSONException {
        super.parse(from);
        if (TextUtils.isEmpty(title)) {
            title = from.optString("name");
        }
        return this;
    }

    public static final Parcelable.Creator<VKApiLink> CREATOR = new Parcelable.Creator<VKApiLink>() {
        @Override
        public VKApiLink createFromParcel(Parcel in) {
            return new VKApiLink(in);
        }

        @Override
        public VKApiLink[] newArray(int size) {
            return new VKApiLink[size];
        }
    };
}
