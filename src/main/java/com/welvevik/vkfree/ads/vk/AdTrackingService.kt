package com.welvevik.vkfree.ads.vk

import adstat.AdStatKey
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.methods.VKApiAdsint
import com.vk.sdk.api.model.VKApiAdInteractionInfo
import com.vk.sdk.api.model.VKApiPost
import com.welvevik.vkfree.ads.vk.db.AdStatKeyDatabase
import util.Logger

/**
 * Takes the ad events AdTracker sends for posts marked as ads, off the main thread: each event of a
 * post is registered with the API (adsint.registerAdEvents) once a day; the stat keys of the events
 * sent are kept in the ads database and dropped after a day. The service stops when no event is left.
 */
class AdTrackingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = AdTracker.AdAction.values().getOrNull(intent?.getIntExtra(EXTRA_EVENT, -1) ?: -1)
        val post = intent?.getParcelableExtra<VKApiPost>(EXTRA_POST)
        if (intent?.action != ACTION_TRACK || action == null || post == null || post.adInfo == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val link = intent.getStringExtra(EXTRA_LINK)
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                synchronized(AdTrackingService::class.java) { track(action, post, link) }
            } catch (e: Exception) {
                Logger.log("ad event not sent: $e")
            }
            main.post { stopSelf(startId) }
        }.start()
        return START_NOT_STICKY
    }

    private fun track(action: AdTracker.AdAction, post: VKApiPost, link: String?) {
        val dao = AdStatKeyDatabase.getInstance(this).adStatKeyDao()
        val now = System.currentTimeMillis()
        dao.deleteBefore(now - KEY_LIFETIME_MS)
        val key = post.getStringId() + "_" + action.eventName
        if (dao.getAll().none { it.key == key }) {
            val params = VKParameters()
            params["events"] = "[" + VKApiAdInteractionInfo.fromPost(post, action.eventName, link) + "]"
            VKApiAdsint().registerAdEvents(params).executeSync()
            dao.insert(AdStatKey(key, now))
        }
    }

    private companion object {
        const val ACTION_TRACK = "com.welvevik.vkfree.ads.vk.action.track"
        const val EXTRA_EVENT = "com.welvevik.vkfree.ads.vk.extra.event"
        const val EXTRA_POST = "com.welvevik.vkfree.ads.vk.extra.post"
        const val EXTRA_LINK = "com.welvevik.vkfree.ads.vk.extra.link"
        const val KEY_LIFETIME_MS = 24 * 60 * 60 * 1000L
    }
}
