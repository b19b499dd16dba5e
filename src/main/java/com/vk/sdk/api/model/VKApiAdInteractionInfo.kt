/*
 * Describes a user interaction with an ad post and renders it as a JSON event string. It is either
 * built directly or taken from a VKApiPost through fromPost.
 */
package com.vk.sdk.api.model

import org.json.JSONObject

data class VKApiAdInteractionInfo(
        override val track_code: String?,
        val post_id: String,
        val action: String,
        val ad_data: String?,
        val link: String?
) : VKApiAdEventInfo {
    override val e = "post_interaction"

    override fun toString() : String {
        val json = JSONObject()
        json.put("e", e)

        // track_code and ad_data are left out of the JSON when null. link is put unconditionally,
        // but JSONObject.put with a null value removes the key, so a null link is absent too.
        if (track_code != null) {
            json.put("track_code", track_code)
        }

        json.put("post_id", post_id)
        json.put("action", action)

        if (ad_data != null) {
            json.put("ad_data", ad_data)
        }

        json.put("link", link)

        return json.toString()
    }

    companion object {

        /**
         * post_id joins the owner and post ids with an underscore, so owner -5 and post 42 give
         * "-5_42".
         */
        @JvmStatic
        fun fromPost(post: VKApiPost, action: String, link: String?) =
                VKApiAdInteractionInfo(post.adInfo.trackCode,
                                       "${post.owner_id}_${post.postId}",
                                       action,
                                       post.adInfo.adData,
                                       link)
    }
}
