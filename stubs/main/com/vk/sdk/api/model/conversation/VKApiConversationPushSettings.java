/*
 * Stand-in for the social network SDK (com.vk.sdk): the notification settings of a conversation,
 * parsed from the API's conversation "push_settings" object ({disabled_until, disabled_forever,
 * no_sound}).
 */
package com.vk.sdk.api.model.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONObject;

/**
 * Whether and until when the conversation's notifications are off, and whether they come without
 * sound. A null object parses as notifications on.
 */
public class VKApiConversationPushSettings extends VKApiModel {

    /** When notifications come back on, in seconds since the epoch; 0 when they are not off. */
    public long disabled_until;
    public boolean disabled_forever;
    public boolean no_sound;

    public VKApiConversationPushSettings() {
    }

    public VKApiConversationPushSettings(Parcel in) {
        disabled_until = in.readLong();
        disabled_forever = in.readInt() != 0;
        no_sound = in.readInt() != 0;
    }

    @Override
    public VKApiConversationPushSettings parse(JSONObject from) {
        fields = from;
        disabled_until = from != null ? from.optLong("disabled_until") : 0;
        disabled_forever = from != null && from.optBoolean("disabled_forever");
        no_sound = from != null && from.optBoolean("no_sound");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(disabled_until);
        dest.writeInt(disabled_forever ? 1 : 0);
        dest.writeInt(no_sound ? 1 : 0);
    }

    public static final Parcelable.Creator<VKApiConversationPushSettings> CREATOR =
            new Parcelable.Creator<VKApiConversationPushSettings>() {
                @Override
                public VKApiConversationPushSettings createFromParcel(Parcel in) {
                    return new VKApiConversationPushSettings(in);
                }

                @Override
                public VKApiConversationPushSettings[] newArray(int size) {
                    return new VKApiConversationPushSettings[size];
                }
            };
}
