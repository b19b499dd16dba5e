/*
 * Sends ad events for VK posts to AdTrackingService as intents. track and trackWithLink both pass
 * through to send. send starts the service only when post.isAd() is true, and otherwise does
 * nothing. The intent carries the event as its enum ordinal, plus the post, an optional link and
 * an optional profile id as extras.
 */
package com.welvevik.vkfree.ads.vk

import android.content.Intent
import com.welvevik.vkfree.TheApp
import com.vk.sdk.api.model.VKApiPost

object AdTracker {

    fun track(action: AdAction, post: VKApiPost) {
        send(action, post)
    }

    fun trackWithLink(action: AdAction, post: VKApiPost, link: String?) {
        send(action, post, link)
    }

    fun send(action: AdAction, post: VKApiPost, link: String? = null, profileId: Int? = null) {
        if (post.isAd()) {
            // The action is sent as its ordinal, so the service has to map the number back by
            // position. Reordering or inserting AdAction entries changes which number means which
            // event.
            TheApp.getAppContext().startService(
                Intent(TheApp.getAppContext(), AdTrackingService::class.java)
                    .setAction("com.welvevik.vkfree.ads.vk.action.track")
                    .putExtra("com.welvevik.vkfree.ads.vk.extra.event", action.ordinal)
                    .putExtra("com.welvevik.vkfree.ads.vk.extra.post", post)
                    .putExtra("com.welvevik.vkfree.ads.vk.extra.link", link)
                    .putExtra("com.welvevik.vkfree.ads.vk.extra.profile_id", profileId)
            )
        }
    }


    /**
     * Each entry carries an eventName string, but send puts only the ordinal into the intent.
     */
    enum class AdAction(val eventName: String) {

        ACTION_LOAD("load"),

        ACTION_IMPRESSION("impression"),

        ACTION_EXPAND("expand"),

        ACTION_OPEN("open"),

        ACTION_LINK_CLICK("link_click"),

        ACTION_ATTACHED_LINK_CLICK("attached_link_click"),

        ACTION_SNIPPED_ACTION("snippet_action"),

        ACTION_AUDIO_START("audio_start"),

        ACTION_VIDEO_START("video_start"),

        ACTION_OPEN_PHOTO("open_photo"),

        ACTION_OPEN_LAYER("open_layer"),

        ACTION_OPEN_WIKI("open_wiki"),

        ACTION_HIDE("hide"),

        ACTION_OPEN_GROUP("open_group"),

        ACTION_OPEN_USER("open_user")
    }


}
