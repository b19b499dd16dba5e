/*
 * Stand-in for the social network SDK (com.vk.sdk): a document, parsed from the API's doc object
 * ({id, owner_id, title, ext, type, url, access_key, ...}), or a voice message from the API's
 * audio_message object (the same with duration, link_ogg and link_mp3).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document shown as an image (a picture or an animated GIF); its image is the file at url.
 */
public class VKApiDocument extends VKAttachments.VKDrawableAttachment {

    /** The API's document type for animated GIFs. */
    private static final int TYPE_GIF = 3;

    public int id;
    public int owner_id;
    public String title;
    public String url;
    public String access_key;
    /** The file's extension, e.g. "gif". */
    private String ext;
    private int type;
    /** A video document's preview: its video's file (the API's preview.video.src); null for others. */
    public Preview preview;
    /** A voice message's recording (the API's audio_message, with link_mp3); null for other documents. */
    public VKApiPreview voice;

    public static class Preview {
        public Video video;
    }

    public static class Video {
        public String src;
    }

    public VKApiDocument() {
    }

    public VKApiDocument(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        url = in.readString();
        access_key = in.readString();
        ext = in.readString();
        type = in.readInt();
        setPreview(in.readString());
    }

    @Override
    public VKApiDocument parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        url = from.optString("url");
        access_key = from.optString("access_key", null);
        ext = from.optString("ext");
        type = from.optInt("type");
        JSONObject preview = from.optJSONObject("preview");
        JSONObject video = preview != null ? preview.optJSONObject("video") : null;
        setPreview(video != null ? video.optString("src", null) : null);
        voice = from.has("link_mp3") ? new VKApiPreview().parse(new JSONObject().put("audio_msg", from)) : null;
        return this;
    }

    private void setPreview(String videoSrc) {
        if (videoSrc != null) {
            preview = new Preview();
            preview.video = new Video();
            preview.video.src = videoSrc;
        }
    }

    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, access_key);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_DOC;
    }

    @Override
    public String getOriginalDrawable() {
        return url;
    }

    @Override
    public boolean isGif() {
        return type == TYPE_GIF || "gif".equalsIgnoreCase(ext);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(access_key);
        dest.writeString(ext);
        dest.writeInt(type);
        dest.writeString(preview != null ? preview.video.src : null);
    }

    public static final Parcelable.Creator<VKApiDocument> CREATOR = new Parcelable.Creator<VKApiDocument>() {
        @Override
        public VKApiDocument createFromParcel(Parcel in) {
            return new VKApiDocument(in);
        }

        @Override
        public VKApiDocument[] newArray(int size) {
            return new VKApiDocument[size];
        }
    };
}
