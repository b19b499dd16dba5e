/*
 * Stand-in for the social network SDK (com.vk.sdk): a video's page (see VKApiMediaCommentsWithLikes).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The video (null when it is gone), its owner, a page of its comments and users who liked it. */
public class VKApiVideoCommentsWithLikes extends VKApiMediaCommentsWithLikes<VKApiVideo> {

    @Override
    protected VKApiVideo parseItem(JSONObject from) throws JSONException {
        return new VKApiVideo().parse(from);
    }
}
