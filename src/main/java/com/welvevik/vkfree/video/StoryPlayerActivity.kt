/*
 * Plays a story through ExoPlayer, streaming a progressive source over the app's OkHttp client and
 * opening a new session from TheApp for each video. initPlayer builds the player and binds it to
 * the PlayerView, and setVideoUri must come after it. setVideoUri ends the previous session, adds
 * a state listener and prepares the source. The listener posts the progress runnable on READY,
 * removes it in the other states except ENDED, and finishes playback when ENDED is first reached;
 * errors stop the player and finish. Lifecycle callbacks stop or keep playback depending on
 * picture-in-picture, and onDestroy passes the session options before clearing it.
 */
package com.welvevik.vkfree.video

import android.net.Uri
import android.view.View
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoRendererEventListener
import playback.PlaybackSource
import vigo.sdk.f_2
import vigo.sdk.o0_2

class StoryPlayerActivity : BaseStoryPlayerActivity(), VideoRendererEventListener {

    /**
     * Null until initPlayer runs; every use is a safe call except the one in the error handler.
     */
    private var player: ExoPlayer? = null
    /**
     * Replaced on each setVideoUri, and cleared by finishPlayback outside picture-in-picture and
     * by onDestroy.
     */
    private var sdkSession: o0_2? = null

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Last state the listener saw. It is compared with the next reported state so that ENDED calls
     * finishPlayback only once.
     */
    private var playbackState:Int = 0

    override fun getPlaybackSource(): PlaybackSource? {
        return null
    }

    override val layoutId: Int
        get() = R.layout.activity_story_player

    private lateinit var playerView :PlayerView

    override fun initPlayer() {
        playerView = findViewById(R.id.player_view)
        player = ExoPlayer.Builder(this).setRenderersFactory(DefaultRenderersFactory(this)).build()
        playerView.useController = false
        playerView.requestFocus()
        playerView.player = player
    }

    /**
     * Starts true so the onResume that comes right after creation does nothing except clear the
     * flag.
     */
    private var skipNextResume = true

    /**
     * Seek target in milliseconds, applied on READY only when it is greater than zero and reset to
     * 0 on ENDED.
     */
    private var pendingSeekPosition:Long? = 0L

    override fun setVideoUri(uri: Uri) {
        // The previous session, if any, gets v() before it is replaced, so sessions from earlier
        // URIs do not stay open.
        sdkSession?.v()
        sdkSession = TheApp.createVigoSession()
        val dataSourceFactory =
                OkHttpDataSourceFactory(TheApp.getNetworkProvider().getOkHttpClient(), Util.getUserAgent(this, "android"))

        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))

        sdkSession?.s(player, uri.scheme + "://" + uri.host, sourceId, sourceType, true)

        player?.let {
            it.addListener(object : Player.Listener {
                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                override fun onLoadingChanged(isLoading: Boolean) {}
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            if (pendingSeekPosition!! > 0) {
                                player?.seekTo(pendingSeekPosition!!)
                            }
                            handler.post(progressRunnable)
                        }
                        Player.STATE_ENDED -> {
                            pendingSeekPosition = 0L
                            // The field still holds the previous state here because it is updated
                            // only after the when block, so a repeated ENDED report does not call
                            // finishPlayback again.
                            if (playbackState != this@StoryPlayerActivity.playbackState) {
                                finishPlayback()
                            }
                        }
                        else -> handler.removeCallbacks(progressRunnable)
                    }

                    this@StoryPlayerActivity.playbackState = playbackState
                }

                override fun onRepeatModeChanged(repeatMode: Int) {}
                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
                override fun onPlayerError(error: PlaybackException) {
                    player!!.stop()
                    finishPlayback()
                }

                override fun onPositionDiscontinuity(reason: Int) {}
            })

            // Setting playWhenReady before prepare makes playback start as soon as the source
            // reaches READY.
            it.playWhenReady = true
            it.prepare(videoSource)
        }

    }

    override fun stopPlayback() {
        player?.stop()
    }

    /**
     * In picture-in-picture the session is left open, so playback can continue in the small
     * window.
     */
    override fun finishPlayback() {
        if (!isInPictureInPicture) {
            sdkSession?.v()
            sdkSession = null
        }
        super.finishPlayback()
    }

    /**
     * The session receives options built from the application context before it is dropped and
     * before the base class is destroyed.
     */
    override fun onDestroy() {
        val options = f_2(TheApp.getAppContext())
                .b(true)
        sdkSession?.x(options)
        sdkSession = null
        super.onDestroy()
    }

    override fun pausePlayback() {
        player?.playWhenReady = false
    }

    override fun resumePlayback() {
        player?.playWhenReady = true
    }

    override fun releasePlayer() {
        player?.release()
    }

    /**
     * Outside picture-in-picture the player is stopped and the session is released; inside it,
     * playback is kept running.
     */
    override fun onPause() {
        super.onPause()
        if (!isInPictureInPicture) {
            stopPlayback()
            releaseSdkSession()
        } else {
            keepPlayingInPip()
        }
    }

    /**
     * The first resume right after creation is skipped.
     */
    override fun onResume() {
        super.onResume()
        // On later resumes, a full-screen return starts the session, and a return while in
        // picture-in-picture resumes from that mode instead.
        if (!skipNextResume) {
            if (!isInPictureInPicture) {
                startSdkSession()
            } else {
                resumeFromPip()
            }
        } else {
            skipNextResume = false
        }
    }

    override fun setControlsVisibility(visibility: Int) {
        playerView.visibility = visibility
    }

    /**
     * Returns without rescheduling if there is no player. Long milliseconds are cast to Int, so a
     * 12000 ms video at 4500 ms gives max 12000 and progress 4500. It reposts every 50 ms only
     * while READY and playing; when paused or buffering it polls every 1000 ms, and ENDED or IDLE
     * stops the loop.
     */
    override fun updateProgress() {
        val player = this.player ?: return

        val progressBar = progressBar
        if (progressBar != null) {
            progressBar.max = player.duration.toInt()
            progressBar.progress = player.currentPosition.toInt()
        }

        val state = player.playbackState

        if (state != Player.STATE_ENDED &&
                state != Player.STATE_IDLE) {
            val delayMs: Long
            if (player.playWhenReady && state == Player.STATE_READY) {
                loadingView.visibility = View.GONE
                delayMs = 50
            } else {
                delayMs = 1000
            }
            handler.postDelayed(progressRunnable, delayMs)
        }
    }

    /**
     * Views that are found are cached, so a missing id is looked up again on every call.
     */
    override fun getViewById(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }


    /*
      Player events
     */

    override fun onVideoEnabled(counters: DecoderCounters) {}

    override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

    override fun onVideoInputFormatChanged(format: Format) {}

    override fun onDroppedFrames(count: Int, elapsedMs: Long) {}

    override fun onVideoDisabled(counters: DecoderCounters) {}

}
