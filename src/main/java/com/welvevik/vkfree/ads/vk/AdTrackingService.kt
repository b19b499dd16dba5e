package com.welvevik.vkfree.ads.vk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.vk.sdk.api.model.VKApiPost
import util.Logger

/**
 * Takes the ad events AdTracker sends for posts marked as ads. The ad network's statistics
 * service is not reached from this build, so each event is written to the app's log (event name,
 * post, link, profile) and the service stops when no event is left.
 */
class AdTrackingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action == ACTION_TRACK) {
            val actions = AdTracker.AdAction.values()
            val ordinal = intent.getIntExtra(EXTRA_EVENT, -1)
            val action = actions.getOrNull(ordinal)
            val post = intent.getParcelableExtra<VKApiPost>(EXTRA_POST)
            val link = intent.getStringExtra(EXTRA_LINK)
            val profileId = intent.getSerializableExtra(EXTRA_PROFILE_ID) as? Int
            if (action != null && post != null) {
                Logger.log(
                    "ad event " + action.eventName + " post " + post.getStringId()
                            + (if (link != null) " link $link" else "")
                            + (if (profileId != null) " profile $profileId" else "")
                )
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val ACTION_TRACK = "com.welvevik.vkfree.ads.vk.action.track"
        const val EXTRA_EVENT = "com.welvevik.vkfree.ads.vk.extra.event"
        const val EXTRA_POST = "com.welvevik.vkfree.ads.vk.extra.post"
        const val EXTRA_LINK = "com.welvevik.vkfree.ads.vk.extra.link"
        const val EXTRA_PROFILE_ID = "com.welvevik.vkfree.ads.vk.extra.profile_id"
    }
}
