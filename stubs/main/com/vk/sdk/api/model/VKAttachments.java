/*
 * Stand-in for the social network SDK (com.vk.sdk): the attachments of a post, message or comment,
 * parsed from the API's "attachments" array, whose items are {type, <type>: {...}}.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of attachments. Only the kinds modelled here (photo, video, document or voice message, audio,
 * post, poll, market item, story, wiki page, note, article and link) are kept; items of other kinds are left
 * out when parsing.
 */
public class VKAttachments extends VKList<VKAttachments.VKApiAttachment> {

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_DOC = "doc";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_POST = "wall";
    public static final String TYPE_POLL = "poll";
    public static final String TYPE_MARKET = "market";
    public static final String TYPE_STORY = "story";
    public static final String TYPE_WIKI_PAGE = "page";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_ARTICLE = "article";
    public static final String TYPE_LINK = "link";

    /** Base of every attachment. */
    public abstract static class VKApiAttachment extends VKApiModel {
        public VKApiAttachment() {
        }

        public VKApiAttachment(Parcel in) {
            super(in);
        }

        /**
         * The attachment as the API takes it in an "attachments" parameter, e.g. "photo-1_42" or
         * "audio5_7_key" (see {@link VKAttachments#toAttachmentString}); null when it can't be named.
         */
        public abstract CharSequence toAttachmentString();

        /** The API's name of the attachment's kind, e.g. "photo" or "wall". */
        public abstract String getType();
    }

    /** Base of the attachments that show an image: photos, videos and documents. */
    public abstract static class VKDrawableAttachment extends VKApiAttachment {
        public VKDrawableAttachment() {
        }

        public VKDrawableAttachment(Parcel in) {
            super(in);
        }

        /** The URL of the full image: the largest size, or for a document the file itself. */
        public abstract String getOriginalDrawable();

        /** Whether the image is an animated GIF, which the gallery plays. */
        public abstract boolean isGif();
    }

    /** Reads one {type, <type>: {...}} item; null for a kind not modelled here. */
    private static final Parser<VKApiAttachment> PARSER = new Parser<VKApiAttachment>() {
        @Override
        public VKApiAttachment parseObject(JSONObject object) throws Exception {
            return parseAttachment(object);
        }
    };

    public VKAttachments() {
    }

    public VKAttachments(VKApiAttachment... items) {
        super(java.util.Arrays.asList(items));
    }

    public VKAttachments(JSONArray from) {
        fill(from, PARSER);
    }

    public VKAttachments(Parcel in) {
        super(in);
    }

    /**
     * The API's name of a media object: the kind, the owner id, "_", the id, and "_" with the
     * access key when there is one.
     */
    static String toAttachmentString(String type, int ownerId, int id, String accessKey) {
        StringBuilder result = new StringBuilder(type).append(ownerId).append('_').append(id);
        if (accessKey != null && !accessKey.isEmpty()) {
            result.append('_').append(accessKey);
        }
        return result.toString();
    }

    /** The attachment an {type, <type>: {...}} item holds; null for a kind not modelled here. */
    static VKApiAttachment parseAttachment(JSONObject item) throws JSONException {
        if (item == null) {
            return null;
        }
        String type = item.optString("type");
        JSONObject body = item.optJSONObject(type);
        if (body == null) {
            return null;
        }
        switch (type) {
            case TYPE_PHOTO:
                return new VKApiPhoto().parse(body);
            case TYPE_VIDEO:
                return new VKApiVideo().parse(body);
            case TYPE_DOC:
            case "audio_message":
                return new VKApiDocument().parse(body);
            case TYPE_AUDIO:
                return new VKApiAudio().parse(body);
            case TYPE_POST:
                return new VKApiPost().parse(body);
            case TYPE_POLL:
                return new VKApiPoll().parse(body);
            case TYPE_MARKET:
                return new VKApiMarket().parse(body);
            case TYPE_STORY:
                return new VKApiStory().parse(body);
            case TYPE_WIKI_PAGE:
                return new VKApiWikiPage().parse(body);
            case TYPE_NOTE:
                return new VKApiNote().parse(body);
            case TYPE_ARTICLE:
                return new VKApiArticle().parse(body);
            case TYPE_LINK:
                return new VKApiLink().parse(body);
            default:
                return null;
        }
    }

    public static final Parcelable.Creator<VKAttachments> CREATOR = new Parcelable.Creator<VKAttachments>() {
        @Override
        public VKAttachments createFromParcel(Parcel in) {
            return new VKAttachments(in);
        }

        @Override
        public VKAttachments[] newArray(int size) {
            return new VKAttachments[size];
        }
    };
}
