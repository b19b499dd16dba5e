/*
 * Shows one GIF document full-screen in a fab-and-refresh activity shell, hosting a GifFragment
 * built from the document's URL and offering share, add-to-documents and download actions. The
 * document comes from an intent extra read in onCreate, and menu and action code read it
 * afterwards. The public toggleToolbar fades the toolbar in or out with two custom 300 ms
 * animations. Adding to documents records its request id so that only that request's callbacks
 * close the progress dialog.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.appcompat.widget.Toolbar
import com.welvevik.reader.R
import api.ApiRequests
import api.IntentFactory
import net.ApiRequest
import settings.AppSettings
import app.ui.fragment.BaseFragment
import com.welvevik.vkfree.ui.fragments.GifFragment
import util.Downloads
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.faizmalkani.floatingactionbutton.FloatingActionButton
import com.vk.sdk.api.model.VKApiDocument

class GifActivity : BaseFabRefreshActivity() {

    private lateinit var gifFragment: GifFragment
    private var toolbar: Toolbar? = null
    private lateinit var document: VKApiDocument
    private var pendingRequestId: String? = null
    private var toolbarHidden: Boolean = false

    /**
     * Alpha runs from 1 to 0 as interpolatedTime runs from 0 to 1, so at 0.25 alpha is 0.75. Only
     * at exactly 1 does the toolbar become INVISIBLE, which keeps its layout space.
     */
    private val hideAnimation: Animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            toolbar?.alpha = 1 - interpolatedTime
            if (interpolatedTime == 1f) {
                toolbar?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Alpha simply equals the time. Visibility is set back to VISIBLE only on a frame that reports
     * time 0, so the fade-in is seen after a full hide.
     */
    private val showAnimation: Animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            toolbar?.alpha = interpolatedTime
            if (interpolatedTime == 0f) {
                toolbar?.visibility = View.VISIBLE
            }
        }
    }


    override fun getLayoutResId(): Int {
        return R.layout.activity_gif
    }

    override fun isDrawerEnabled(): Boolean {
        return false
    }

    override fun createContentHandler(): BaseFragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        addToolbarTitleOptions(true, "Gif")

        val fabButton: FloatingActionButton = fab
        fabButton.visibility = View.GONE

        toolbar = getToolbar()

        hideAnimation.duration = 300
        showAnimation.duration = 300

        // Later code reads document without checks, so the launching intent must carry this extra.
        document = intent.getParcelableExtra("extra.EXTRA_GIF")

        // On first creation the fragment is added under a fixed tag. After recreation the fragment
        // manager restores it, so it is found by that same tag rather than added a second time.
        if (savedInstanceState == null) {
            val url = document.url
            gifFragment = GifFragment.newInstance(url)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment, gifFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_GIF")
                    .commit()
        } else {
            gifFragment = supportFragmentManager.findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_GIF") as GifFragment
        }

        // The toolbar starts with a fade-in, matching toolbarHidden's initial false.
        startToolbarAnimation(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The order values 97, 98 and 99 keep share, add and download in that sequence.
        menu.add(0, R.id.action_share_with_friend, 97, R.string.action_share_with_friend)

        // The add item appears only when the user does not own the document; for example, user id
        // "123" and owner_id 456 shows it.
        val currentUserId = Integer.parseInt(AppSettings.getUserId())
        if (currentUserId != document.owner_id) {
            menu.add(0, R.id.action_add_to_documents, 98, R.string.label_add_to_documents)
        }

        menu.add(0, R.id.action_download, 99, R.string.action_download)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share_with_friend -> {
                try {
                    // An IllegalStateException here is dropped, and the item still reports
                    // handled.
                    startActivity( IntentFactory.shareDocumentIntent(document))
                } catch (ignore: IllegalStateException) {
                }

            }
            R.id.action_add_to_documents -> {
                showDefaultProgressDialog()

                val oid = document.owner_id
                val did = document.id
                // The returned id lets the callbacks below recognise this request's outcome.
                pendingRequestId = ApiRequests.addDocument(oid, did, document.access_key, commandReceiver)
            }
            R.id.action_download -> Downloads.downloadDocument(this, document)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * A failure of the pending request closes the dialog but still reaches super.
     */
    override fun onRequestFailed(requestId: String?, code: ExceptionWithErrorCode?, command: ApiRequest<*>?) {
        if (requestId == pendingRequestId) {
            dismissProgressDialog()
        }

        super.onRequestFailed(requestId, code, command)
    }

    /**
     * A success of the pending request is handled entirely here and not passed to super.
     */
    override fun showResult(requestId: String?, result: Any?) {
        if (requestId == pendingRequestId) {
            dismissProgressDialog()
        } else {
            super.showResult(requestId, result)
        }
    }

    fun toggleToolbar() {
        toolbarHidden = !toolbarHidden
        startToolbarAnimation(toolbarHidden)
    }

    private fun startToolbarAnimation(hide: Boolean) {
        // Both animations are cancelled first, so a fade still running cannot keep writing alpha
        // while the other one plays.
        hideAnimation.cancel()
        showAnimation.cancel()

        toolbar?.startAnimation(if (hide) hideAnimation else showAnimation)
    }

    companion object
}
