/*
 * Describes a "view_post" ad event and renders it through toString as a JSON string with the event
 * name, the track code when present, the post ids, and the repost ids only when non-empty.
 * fromPost builds one from a post and takes only the first copy-history entry as the repost.
 */
package com.vk.sdk.api.model

import org.json.JSONArray
import org.json.JSONObject

data class VKApiAdViewInfo(
    override val track_code: String?,
    val post_ids: List<String>,
    val repost_ids: List<String>?
) : VKApiAdEventInfo {

    override val e: String = "view_post"

    override fun toString(): String {
        val jo = JSONObject()
        jo.put("e", e)
        if (track_code != null) {
            jo.put("track_code", track_code)
        }
        jo.put("post_ids", JSONArray(post_ids))
        if (repost_ids != null && repost_ids.isNotEmpty()) {
            jo.put("repost_ids", JSONArray(repost_ids))
        }
        return jo.toString()
    }

    companion object {
        @JvmStatic
        fun fromPost(post: VKApiPost) =
            VKApiAdViewInfo(
                post.adInfo.trackCode,
                listOf("${post.owner_id}_${post.postId}"),
                post.copy_history?.firstOrNull()?.let {
                    // Ids are owner_post pairs, so owner -5 and post 12 give "-5_12".
                    listOf("${it.owner_id}_${it.postId}")
                }
            )
    }
}
