/*
 * Holds a draft made of an optional Uri, text and a list of DraftAttachment entries, and moves it
 * between JSON and Android Parcels. The JSON string constructor and toJson/toString are a round
 * trip over the keys uri, text and attachments, each written only when it has a value.
 * writeToParcel and the Parcel constructor pair up through a Bundle with extra.* keys.
 */
package com.welvevik.vkfree.utils;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Draft implements Parcelable {
    public ArrayList<DraftAttachment> attachments = new ArrayList<>();
    public String text;

    /**
     * Missing keys leave their fields null or the list empty; each attachments element is read as
     * a string and parsed by the DraftAttachment JSON constructor, so a malformed element throws
     * JSONException.
     */
    public Draft(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (object.has("uri")) {
            uri = Uri.parse(object.getString("uri"));
        }
        if (object.has("text")) {
            text = object.getString("text");
        }
        if (object.has("attachments")) {
            JSONArray array = object.getJSONArray("attachments");
            for (int i = 0; i < array.length(); i++) {
                attachments.add(new DraftAttachment(array.getString(i)));
            }
        }
    }

    public Uri uri;

    public Draft(Uri uri, String text, List<DraftAttachment> attachments) {
        this.uri = uri;
        this.text = text;
        // Entries are copied into this draft's own list, so later changes to the passed list don't
        // reach it.
        this.attachments.addAll(attachments);
    }

    public boolean isEmpty() {
        // The uri is not checked, so a draft holding only a uri still counts as empty.
        return (text == null || text.isEmpty()) && attachments.isEmpty();
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        // Any exception is swallowed and null is returned, which toString passes on as null.
        try {
            if (uri != null) {
                object.put("uri", uri.toString());
            }
            if (text != null) {
                object.put("text", text);
            }
            if (!attachments.isEmpty()) {
                JSONArray array = new JSONArray();
                for (DraftAttachment attachment : attachments) {
                    array.put(attachment.toJson());
                }
                object.put("attachments", array);
            }

            return object;
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public String toString() {
        JSONObject object = toJson();
        return (object != null ? object.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read this Bundle back with the same extra.* keys.
        Bundle data = new Bundle();
        data.putParcelable("extra.uri", uri);
        data.putString("extra.text", text);
        data.putParcelableArrayList("extra.attachments", attachments);
        dest.writeBundle(data);
    }

    protected Draft(Parcel in) {
        // The class loader lets the Bundle rebuild the Uri and DraftAttachment entries; the
        // attachments list is replaced by the one stored in the bundle.
        Bundle data = in.readBundle(getClass().getClassLoader());
        uri = data.getParcelable("extra.uri");
        text = data.getString("extra.text");
        attachments = data.getParcelableArrayList("extra.attachments");
    }

    public static final Creator<Draft> CREATOR = new Creator<Draft>() {
        public Draft createFromParcel(Parcel source) {
            return new Draft(source);
        }

        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };
}
