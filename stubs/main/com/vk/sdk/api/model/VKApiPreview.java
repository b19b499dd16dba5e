/*
 * Stand-in for the social network SDK (com.vk.sdk): a document's preview; for a voice message its
 * recording ({audio_msg: {duration, link_mp3, link_ogg}}).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiPreview extends VKApiModel {
    /** The voice message's recording, or null. */
    public AudioMessage audioMessage;

    public static class AudioMessage {
        public int duration;
        public String mp3Url;
    }

    @Override
    public VKApiPreview parse(JSONObject from) throws JSONException {
        fields = from;
        JSONObject audio = from.optJSONObject("audio_msg");
        if (audio != null) {
            audioMessage = new AudioMessage();
            audioMessage.duration = audio.optInt("duration");
            audioMessage.mp3Url = audio.optString("link_mp3");
        }
        return this;
    }
}
