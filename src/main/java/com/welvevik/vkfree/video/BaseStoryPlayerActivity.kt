package com.welvevik.vkfree.video

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vk.sdk.api.model.VKApiStory
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.adapter.VKStoriesWithAuthor
import playback.PlaybackSource

/**
 * Plays an author's video stories one after another (EXTRA_STORIES, from the one at EXTRA_POSITION;
 * photo stories are passed over), each from its file; the subclass holds the player. The screen
 * closes after the last one, or on an error.
 */
abstract class BaseStoryPlayerActivity : AppCompatActivity() {

    protected abstract val layoutId: Int

    protected val handler = Handler(Looper.getMainLooper())
    protected val progressRunnable = Runnable { updateProgress() }

    protected var progressBar: ProgressBar? = null
    protected lateinit var loadingView: View

    /** The story that plays: "owner_id_id", and what the quality SDK files it under. */
    protected var sourceId: String? = null
    protected val sourceType = "story"

    private lateinit var stories: List<VKApiStory>
    private var position = 0
    private var videoUri: Uri? = null

    protected val isInPictureInPicture: Boolean
        get() = Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode

    abstract fun getPlaybackSource(): PlaybackSource?
    protected abstract fun initPlayer()
    protected abstract fun setVideoUri(uri: Uri)
    protected abstract fun stopPlayback()
    protected abstract fun pausePlayback()
    protected abstract fun resumePlayback()
    protected abstract fun releasePlayer()
    protected abstract fun setControlsVisibility(visibility: Int)
    protected abstract fun updateProgress()
    protected abstract fun getViewById(id: Int): View?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        progressBar = getViewById(R.id.progress) as ProgressBar?
        loadingView = getViewById(R.id.loading)!!
        stories = intent.getParcelableExtra<VKStoriesWithAuthor>(EXTRA_STORIES)!!.stories
        position = intent.getIntExtra(EXTRA_POSITION, 0)
        initPlayer()
        playStory()
    }

    private fun playStory() {
        while (position < stories.size && stories[position].video == null) {
            position++
        }
        if (position >= stories.size) {
            finish()
            return
        }
        val story = stories[position]
        val video = story.video
        val url = listOf(video.mp4_1080, video.mp4_720, video.mp4_480, video.mp4_360, video.mp4_240).firstOrNull { !it.isNullOrEmpty() }
        if (url == null) {
            showErrorAndFinish()
            return
        }
        sourceId = story.owner_id.toString() + "_" + story.id
        loadingView.visibility = View.VISIBLE
        videoUri = Uri.parse(url)
        setVideoUri(videoUri!!)
    }

    /** The story has ended: the next one plays, or the screen closes after the last. */
    protected open fun finishPlayback() {
        handler.removeCallbacks(progressRunnable)
        position++
        playStory()
    }

    protected fun showErrorAndFinish() {
        Toast.makeText(this, R.string.label_story_play_error, Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Back from the background: the story plays again from its source. */
    protected fun startSdkSession() {
        videoUri?.let { setVideoUri(it) }
    }

    protected fun releaseSdkSession() {
        handler.removeCallbacks(progressRunnable)
    }

    protected fun keepPlayingInPip() {
        setControlsVisibility(View.VISIBLE)
    }

    protected fun resumeFromPip() {
        resumePlayback()
    }

    override fun onDestroy() {
        handler.removeCallbacks(progressRunnable)
        releasePlayer()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_STORIES = "com.welvevik.vkfree.video.EXTRA_STORIES"
        const val EXTRA_POSITION = "com.welvevik.vkfree.video.EXTRA_POSITION"
    }
}
