/*
 * Stand-in for the social network SDK (com.vk.sdk): a photo's page (see VKApiMediaCommentsWithLikes).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The photo (null when it is gone), its owner, a page of its comments and users who liked it. */
public class VKApiPhotoCommentsWithLikes extends VKApiMediaCommentsWithLikes<VKApiPhoto> {

    @Override
    protected VKApiPhoto parseItem(JSONObject from) throws JSONException {
        return new VKApiPhoto().parse(from);
    }
}
