/*
 * Stand-in for the social network SDK (com.vk.sdk): one owner's stories in the answer of stories.get
 * ({type: "stories", stories: [...]}).
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/** An owner's block of stories; a block that isn't an object holds none. */
public class VKApiStoriesBlock extends VKApiModel {

    public VKList<VKApiStory> stories = new VKList<>();

    public VKApiStoriesBlock(JSONObject from) {
        JSONArray items = from != null ? from.optJSONArray("stories") : null;
        if (items != null) {
            stories = new VKList<>(items, VKApiStory.class);
        }
    }

    public VKApiStoriesBlock(Parcel in) {
        stories = new VKList<>(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        stories.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<VKApiStoriesBlock> CREATOR = new Parcelable.Creator<VKApiStoriesBlock>() {
        @Override
        public VKApiStoriesBlock createFromParcel(Parcel in) {
            return new VKApiStoriesBlock(in);
        }

        @Override
        public VKApiStoriesBlock[] newArray(int size) {
            return new VKApiStoriesBlock[size];
        }
    };
}
