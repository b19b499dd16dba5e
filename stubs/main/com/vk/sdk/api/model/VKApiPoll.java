/*
 * Stand-in for the social network SDK (com.vk.sdk): a poll, parsed from the API's poll object
 * ({id, owner_id, question, answers: [{id, text, votes}], ...}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll: its question and its answers, in the poll's order.
 */
public class VKApiPoll extends VKAttachments.VKApiAttachment implements Identifiable {

    /** One answer of a poll. */
    public static class Answer extends VKApiModel implements Identifiable {
        public int id;
        public String text;

        public Answer() {
        }

        public Answer(Parcel in) {
            id = in.readInt();
            text = in.readString();
        }

        @Override
        public Answer parse(JSONObject from) throws JSONException {
            fields = from;
            id = from.optInt("id");
            text = from.optString("text");
            return this;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(text);
        }

        public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
            @Override
            public Answer createFromParcel(Parcel in) {
                return new Answer(in);
            }

            @Override
            public Answer[] newArray(int size) {
                return new Answer[size];
            }
        };
    }

    public int id;
    public int owner_id;
    public String question;
    public VKList<Answer> answers = new VKList<>();

    public VKApiPoll() {
    }

    public VKApiPoll(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        question = in.readString();
        answers = in.readParcelable(VKList.class.getClassLoader());
    }

    @Override
    public VKApiPoll parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        question = from.optString("question");
        answers = new VKList<>(from.optJSONArray("answers"), Answer.class);
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    /** "poll{owner_id}_{id}"; polls take no access key, so the id always splits into two parts. */
    @Override
    public CharSequence toAttachmentString() {
        return VKAttachments.toAttachmentString(getType(), owner_id, id, null);
    }

    @Override
    public String getType() {
        return VKAttachments.TYPE_POLL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(question);
        dest.writeParcelable(answers, flags);
    }

    public static final Parcelable.Creator<VKApiPoll> CREATOR = new Parcelable.Creator<VKApiPoll>() {
        @Override
        public VKApiPoll createFromParcel(Parcel in) {
            return new VKApiPoll(in);
        }

        @Override
        public VKApiPoll[] newArray(int size) {
            return new VKApiPoll[size];
        }
    };
}
