/*
 * Stand-in for the social network SDK (com.vk.sdk): a page of catalog apps, parsed from the API's {count, items}
 * answer (apps.getCatalog).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of catalog apps; count is the total the server reports.
 */
public class VKCatalogArray extends VKList<VKApiCatalog> {

    public VKCatalogArray() {
    }

    public VKCatalogArray(Parcel in) {
        super(in);
    }

    /** Fills the list from the API's {count, items} answer. */
    @Override
    public VKCatalogArray parse(JSONObject from) throws JSONException {
        fill(from, VKApiCatalog.class);
        return this;
    }

    public static final Parcelable.Creator<VKCatalogArray> CREATOR = new Parcelable.Creator<VKCatalogArray>() {
        @Override
        public VKCatalogArray createFromParcel(Parcel in) {
            return new VKCatalogArray(in);
        }

        @Override
        public VKCatalogArray[] newArray(int size) {
            return new VKCatalogArray[size];
        }
    };
}
