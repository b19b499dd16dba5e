/*
 * Plays a story through the platform VideoView by implementing the base activity's playback hooks
 * as calls on that view. initPlayer assigns the lateinit view and registers this activity for
 * error, prepared and completion events, so it must run before any other hook. Those callbacks
 * drive a local state kept in ExoPlayer's Player constants, and updateProgress reads that state to
 * decide whether to reschedule itself. Outside picture-in-picture, pausing stops the view and
 * resuming seeks back to the saved position.
 */
package com.welvevik.vkfree.video

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.VideoView
import com.welvevik.reader.R
import com.google.android.exoplayer2.Player
import playback.PlaybackSource

/**
 * Story player backed by the platform VideoView.
 */
class ICSStoryPlayerActivity : BaseStoryPlayerActivity(), MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private lateinit var playerView: VideoView
    /**
     * Position in milliseconds saved in onPause and restored in onResume; it starts at 0, so the
     * first resume plays from the start.
     */
    private var savedPosition: Int = 0

    /**
     * Only views that were found are stored, so a missing id is looked up again on every call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Only STATE_READY and STATE_ENDED are assigned here; while it stays IDLE, updateProgress does
     * not reschedule itself.
     */
    private var playbackState: Int = Player.STATE_IDLE

    override val layoutId: Int
        get() = R.layout.activity_story_player_ics

    override fun getPlaybackSource(): PlaybackSource? {
        return null
    }

    override fun initPlayer() {
        playerView = findViewById(R.id.player_view)
        playerView.setOnErrorListener(this)
        playerView.setOnPreparedListener(this)
        playerView.setOnCompletionListener(this)
    }

    override fun setVideoUri(uri: Uri) {
        playerView.setVideoURI(uri)
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * for it.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        showErrorAndFinish()
        return true
    }

    override fun stopPlayback() {
        playerView.stopPlayback()
    }

    override fun pausePlayback() {
        playerView.pause()
    }

    override fun resumePlayback() {
        playerView.start()
    }

    override fun releasePlayer() {}

    override fun setControlsVisibility(visibility: Int) {
        playerView.visibility = visibility
    }

    /**
     * Copies duration and position in milliseconds straight into the bar, so a 15000 ms clip at
     * 3000 ms gives max 15000 and progress 3000. While READY it hides the loading view and reposts
     * itself every 50 ms; ENDED or IDLE ends the loop.
     */
    override fun updateProgress() {
        val progressBar = progressBar
        if (progressBar != null) {
            progressBar.max = playerView.duration
            progressBar.progress = playerView.currentPosition
        }

        if (playbackState != Player.STATE_ENDED &&
                playbackState != Player.STATE_IDLE) {
            val delayMs: Long
            if (playbackState == Player.STATE_READY) {
                loadingView.visibility = View.GONE
                delayMs = 50
            } else {
                delayMs = 1000
            }
            handler.postDelayed(progressRunnable, delayMs)
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        playbackState = Player.STATE_ENDED
        finishPlayback()
    }

    /**
     * Moving to READY is what lets updateProgress keep rescheduling at 50 ms once the posted
     * runnable runs.
     */
    override fun onPrepared(mp: MediaPlayer) {
        playerView.start()
        handler.post(progressRunnable)
        playbackState = Player.STATE_READY
    }

    override fun onResume() {
        super.onResume()
        if (!isInPictureInPicture) {
            playerView.seekTo(savedPosition)
            playerView.start()
        }
    }

    /**
     * The position is read before stopPlayback, because stopPlayback releases the view's media
     * player.
     */
    override fun onPause() {
        super.onPause()
        if (!isInPictureInPicture) {
            savedPosition = playerView.currentPosition
            playerView.stopPlayback()
        }
    }

    override fun getViewById(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }

    companion object
}
