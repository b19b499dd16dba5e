/*
 * Stand-in for the social network SDK (com.vk.sdk): a market item's page (see VKApiMediaCommentsWithLikes).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The market item (null when it is gone), its owner, a page of its comments and users who liked it. */
public class VKApiMarketCommentsWithLikes extends VKApiMediaCommentsWithLikes<VKApiMarket> {

    @Override
    protected VKApiMarket parseItem(JSONObject from) throws JSONException {
        return new VKApiMarket().parse(from);
    }
}
