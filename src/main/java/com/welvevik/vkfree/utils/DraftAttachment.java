/*
 * Holds one draft attachment as three optional strings, path, dataString and thumbUrl, and
 * converts it to and from JSON and a Parcel. Draft keeps these in its attachments list. It turns
 * each one into JSON through toJson, reads it back through the String constructor, and hands it to
 * the CREATOR when Draft's Bundle is written or read.
 */
package com.welvevik.vkfree.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftAttachment implements Parcelable {
    public String path;
    public String dataString;
    public String thumbUrl;

    public DraftAttachment(String path, String dataString, String thumbUrl) {
        this.path = path;
        this.dataString = dataString;
        this.thumbUrl = thumbUrl;
    }

    /**
     * Each key is optional and an absent one leaves its field null; text that isn't a JSON object
     * throws JSONException.
     */
    public DraftAttachment(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (object.has("path")) {
            path = object.getString("path");
        }
        if (object.has("dataString")) {
            dataString = object.getString("dataString");
        }
        if (object.has("thumbUrl")) {
            thumbUrl = object.getString("thumbUrl");
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        // Null fields are skipped, so the JSON holds only set keys; on any exception null is
        // returned instead of a partial object.
        try {
            if (path != null) {
                object.put("path", path);
            }
            if (dataString != null) {
                object.put("dataString", dataString);
            }
            if (thumbUrl != null) {
                object.put("thumbUrl", thumbUrl);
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
        // The three strings are written in a fixed order that the Parcel constructor reads back in
        // that same order; changing one side alone shifts every field.
        dest.writeString(path);
        dest.writeString(dataString);
        dest.writeString(thumbUrl);
    }

    protected DraftAttachment(Parcel in) {
        path = in.readString();
        dataString = in.readString();
        thumbUrl = in.readString();
    }

    public static final Creator<DraftAttachment> CREATOR = new Creator<DraftAttachment>() {
        public DraftAttachment createFromParcel(Parcel source) {
            return new DraftAttachment(source);
        }

        public DraftAttachment[] newArray(int size) {
            return new DraftAttachment[size];
        }
    };
}
