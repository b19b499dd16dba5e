/*
 * Stand-in for the social network SDK (com.vk.sdk): a note, parsed from the API's note object
 * ({id, owner_id, title, text, date, view_url, ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's note, named by its title.
 */
public class VKApiNote extends VKAttachments.VKApiAttachment implements Identifiable {

    public int id;
    public int owner_id;
    public String title;
    /** The note's page. */
    public String view_url;

    public VKApiNote() {
    }

    public VKApiNote(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        view_url = in.readString();
    }

    @Override
    public VKApiNote parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        // This stub reads only id, owner_id, title and view_url, so the note's text and date stay
        // unset; the SDK's VKApiNote also reads the note's text and date.
        title = from.optString("title");
        view_url = from.optString("view_url", null);
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, null);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_NOTE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeString(view_url);
    }

    public static final Parcelable.Creator<VKApiNote> CREATOR = new Parcelable.Creator<VKApiNote>() {
        @Override
        public VKApiNote createFromParcel(Parcel in) {
            return new VKApiNote(in);
        }

        @Override
        public VKApiNote[] newArray(int size) {
            return new VKApiNote[size];
        }
    };
}
