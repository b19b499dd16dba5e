/*
 * Runs a story capture flow that swaps between a recording fragment and a preview fragment in one
 * container. The recorder reports a chosen photo or video through its listener, which opens the
 * preview. The close button steps back from preview to recording, or else finishes the activity.
 * The fragment field tracks which one is showing, and both share one tag so either can be found
 * again after recreation.
 */
package com.welvevik.vkfree.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import app.ui.fragment.BaseFragment
import fragments.PreviewStoryFragment
import fragments.RecordStoryFragment
import util.DisplayUtils

class StoryRecorderActivity : BaseActivity(), RecordStoryFragment.RecordStoryListener {

    /**
     * Null until onCreate shows or restores a fragment; the close handler asserts it is set.
     */
    private var fragment: Fragment? = null

    override fun createContentHandler(): BaseFragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar is set to black with the light-status-bar flag cleared before the layout is set.
        themeManager.setStatusBarColor(ContextCompat.getColor(this, R.color.black))
        DisplayUtils.setLightStatusBar(window, false)

        setContentView(R.layout.activity_story_recorder)

        // A photo URI in the intent skips recording and opens the preview directly. The share link
        // depends on TheApp.isDarkTheme().
        val uri: Uri? = intent.getParcelableExtra("ARG_PHOTO_URI")
        // Runs on every onCreate that has the URI, recreation included, replacing whatever
        // fragment was restored.
        if (uri != null) {
            showPreviewFragment(uri, false, if (TheApp.isDarkTheme()) "https://social.example/night_theme_group" else "https://social.example/main_group")
        } else {
            if (savedInstanceState == null) {
                showRecordFragment()
            } else {
                fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT)
            }
        }

        findViewById<View>(R.id.btn_close).setOnClickListener {
            // Dispatches on the fragment type: leaving the preview returns to recording instead of
            // closing.
            when (fragment!!) {
                is PreviewStoryFragment -> {
                    showRecordFragment()
                }

                is RecordStoryFragment -> {
                    finish()
                }

                else -> {
                    finish()
                }
            }
        }
    }

    private fun showRecordFragment() {
        fragment = RecordStoryFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment as RecordStoryFragment, TAG_FRAGMENT).commit()
    }

    /**
     * A null uri does nothing, leaving the current fragment in place.
     */
    private fun showPreviewFragment(uri: Uri?, isVideo: Boolean, shareLink: String? = null) {
        uri?.let {
            fragment = PreviewStoryFragment.newInstance(it, isVideo, shareLink)
            supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment as PreviewStoryFragment, TAG_FRAGMENT).commit()
        }
    }

    /**
     * Photos and videos differ only in the isVideo flag; neither passes a share link, so it stays
     * null.
     */
    override fun onPhotoSelected(uri: Uri?) {
        showPreviewFragment(uri, false)
    }

    override fun onVideoSelected(uri: Uri?) {
        showPreviewFragment(uri, true)
    }

    companion object {
        private const val TAG_FRAGMENT = "com.welvevik.vkfree.ui.TAG_FRAGMENT_RECORD"
    }

}
