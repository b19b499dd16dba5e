/*
 * Stand-in for the social network SDK (com.vk.sdk): a poll, parsed from the API's poll object
 * ({id, owner_id, question, votes, answers: [{id, text, votes, rate}], answer_ids, anonymous, multiple,
 * is_board, ...}).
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
        /** How many voted for it, and their share of all voters in percent. */
        public int votes;
        public double rate;

        public Answer() {
        }

        public Answer(Parcel in) {
            id = in.readInt();
            text = in.readString();
            votes = in.readInt();
            rate = in.readDouble();
        }

        @Override
        public Answer parse(JSONObject from) throws JSONException {
            fields = from;
            id = from.optInt("id");
            text = from.optString("text");
            votes = from.optInt("votes");
            rate = from.optDouble("rate", 0);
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
            dest.writeInt(votes);
            dest.writeDouble(rate);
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
    /** How many people voted, the answers the user voted for (empty before voting). */
    public int votes;
    public int[] answer_ids = new int[0];
    public boolean anonymous;
    public boolean multiple;
    /** True for a poll in a community's discussion board. */
    public boolean is_board;

    public VKApiPoll() {
    }

    public VKApiPoll(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        question = in.readString();
        answers = in.readParcelable(VKList.class.getClassLoader());
        votes = in.readInt();
        answer_ids = in.createIntArray();
        anonymous = in.readInt() != 0;
        multiple = in.readInt() != 0;
        is_board = in.readInt() != 0;
    }

    @Override
    public VKApiPoll parse(JSONObject from) throws JSONException {
        fields = from;
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        question = from.optString("question");
        answers = new VKList<>(from.optJSONArray("answers"), Answer.class);
        votes = from.optInt("votes");
        org.json.JSONArray voted = from.optJSONArray("answer_ids");
        answer_ids = new int[voted != null ? voted.length() : 0];
        for (int i = 0; i < answer_ids.length; i++) {
            answer_ids[i] = voted.optInt(i);
        }
        anonymous = from.optBoolean("anonymous");
        multiple = from.optBoolean("multiple");
        is_board = from.optBoolean("is_board");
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
        dest.writeInt(votes);
        dest.writeIntArray(answer_ids);
        dest.writeInt(anonymous ? 1 : 0);
        dest.writeInt(multiple ? 1 : 0);
        dest.writeInt(is_board ? 1 : 0);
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
