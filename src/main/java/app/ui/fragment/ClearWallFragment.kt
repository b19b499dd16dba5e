/*
 * Shows the wall post count with a remove button and, after confirmation, clears the wall through
 * repeated clear requests. Rows are built from the parallel labelIds and tags arrays, and each
 * count view and button is kept at the matching index. Count and clear requests share the base
 * result callbacks and are told apart by countRequestId and removeRequestId. Each clear response
 * updates the count. Another batch starts only while posts remain and the count has dropped since
 * the previous response, which is tracked in lastRemainingCount.
 */
package app.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import api.ApiRequests
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.vk.sdk.api.model.VKApiClearWallResponse
import app.stats.ClearWallBinding
import app.dialog.MessageDialog
import net.ApiRequest
import util.Logger

class ClearWallFragment : BaseFragment(), BookmarkListFragment {

    private lateinit var rootView: View
    private var countRequestId: String? = null
    private var removeRequestId: String? = null
    /**
     * Remaining count from the previous clear response. It is Int.MAX_VALUE before the first
     * response, so that response always counts as progress.
     */
    private var lastRemainingCount: Int = Int.MAX_VALUE
    private var _binding: ClearWallBinding? = null

    private val binding get() = _binding!!

    /**
     * labelIds and tags are read together by index and must have the same length. The count and
     * button arrays are sized from labelIds.
     */
    private val labelIds = intArrayOf(R.string.label_analyzer_wall)
    private val tags = arrayListOf("posts")

    private val countViews = arrayOfNulls<TextView>(labelIds.size)
    private val removeButtons = arrayOfNulls<View>(labelIds.size)

    private val removeClickListener = View.OnClickListener { v -> onRemoveClicked(v) }

    /**
     * Asks for confirmation before clearing. The button's tag is passed as the dialog extras, and
     * the answer comes back through onConfirm or onCancel2 with confirmRequestCode.
     */
    private fun onRemoveClicked(v: View) {
        val msg = MessageDialog.newInstanceWithCancel(
            confirmRequestCode,
            0,
            TheApp.getContext().getString(R.string.label_warning),
            TheApp.getContext().getString(R.string.message_wall_remove_confirmation),
            TheApp.getContext().getString(R.string.label_yes), true,
            v.tag as String?,
            0
        )
        msg.isCancelable = true
        showDialog(msg, confirmationDialogTag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.trace(32)
        _binding = ClearWallBinding.inflate(inflater, container, false)
        rootView = binding.root
        val list = rootView.findViewById<LinearLayout>(R.id.linear_layout)
        for (i in labelIds.indices) {
            // One row is inflated per label with attachToRoot false and added to the list by hand.
            // Its view references are kept for later count updates.
            val row = inflater.inflate(R.layout.item_clear_info, container, false)
            val name = row.findViewById<TextView>(R.id.name)
            val count = row.findViewById<TextView>(R.id.count)
            val removeButton = row.findViewById<View>(R.id.btn_remove)
            removeButton.tag = tags[i]
            removeButton.setOnClickListener(removeClickListener)
            name.text = TheApp.getContext().getString(labelIds[i])
            countViews[i] = count
            removeButtons[i] = removeButton
            list.addView(row)
        }
        return rootView
    }

    override fun onPlaybackStarted() {}

    /**
     * Pausing and stopping both refresh the count; starting does nothing.
     */
    override fun onPlaybackPaused() {
        requestCounts()
    }

    /**
     * True when the scroll view can still scroll up, that is, when it is not at its top.
     */
    override fun isPlaying(): Boolean {
        return binding.scrollView.canScrollVertically(-1)
    }

    override fun onCancel2(requestId: Int, extras: Any?) {
        // Cancelling the clear confirmation is swallowed; other dialogs get the base handling.
        if (requestId != confirmRequestCode) {
            super.onCancel2(requestId, extras)
        }
    }

    override fun onPlaybackStopped() {
        requestCounts()
    }

    override fun onRequestFailed(
        requestId: String,
        error: ExceptionWithErrorCode,
        failedCommand: ApiRequest<*>
    ) {
        Logger.trace(32)
        super.onRequestFailed(requestId, error, failedCommand)
        // A failure of either request hides the progress dialog and stops the refresh indicator.
        hideProgressDialog()
        setLoading(false)
        if (TextUtils.equals(countRequestId, requestId)) {
        } else if (TextUtils.equals(removeRequestId, requestId)) {
        }
    }

    override fun showResult(requestId: String, result: Any?) {
        Logger.log(32, "onRequestFinished: ", requestId)
        if (TextUtils.equals(countRequestId, requestId)) {
            if (result is Int) {
                // The count update is posted to the root view's message queue instead of being
                // applied immediately.
                rootView.post { updateCount(result) }
            }
            hideProgressDialog()
            setLoading(false)
        } else if (TextUtils.equals(removeRequestId, requestId)) {
            if (result is VKApiClearWallResponse) {
                val response = result
                postCountView(
                    response.count,
                    countViews[0],
                    removeButtons[0]
                )
                // Posts are removed in batches; keep going while some remain and the count drops
                val madeProgress = response.count < lastRemainingCount
                // Example: starting from Int.MAX_VALUE, a response of 300 continues and a later
                // 120 continues. A repeated 120 stops the loop, as does 0, so a batch that removes
                // nothing does not repeat endlessly.
                lastRemainingCount = response.count
                if (response.count > 0 && madeProgress) {
                    showLoading()
                    removeRequestId = ApiRequests.clearWall(commandReceiver)
                } else {
                    hideProgressDialog()
                    setLoading(false)
                }
            }
        } else {
            // Responses that match neither request go to the base class.
            super.showResult(requestId, result)
        }
    }

    override fun onProgressChanged(topMargin: Int) {
        val rvLp: ViewGroup.LayoutParams? = rootView.getLayoutParams()
        // The cast needs margin layout params on the root; null or any other type throws.
        val lp = rvLp as ViewGroup.MarginLayoutParams
        lp.topMargin = topMargin
        rootView.setLayoutParams(lp)
    }

    override fun onConfirm(requestId: Int, extras: Any?) {
        if (requestId == confirmRequestCode) {
            // Resetting here makes the progress check start fresh for each confirmed clear.
            lastRemainingCount = Int.MAX_VALUE
            showLoading()
            removeRequestId = ApiRequests.clearWall(commandReceiver)
        } else if (requestId == 5632) {
            showLoading()
            super.onConfirm(requestId, extras)
        } else {
            super.onConfirm(requestId, extras)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showLoading()
        requestCounts()
    }

    /**
     * This runs from onStart2, onResume2 and onActivityCreated, so several requests can be in flight. Only the
     * response matching the latest countRequestId is applied.
     */
    private fun requestCounts() {
        setLoading(true)
        countRequestId = ApiRequests.getWallPostsCount(commandReceiver)
    }

    /**
     * Hides the remove button when the count is zero or negative.
     */
    private fun updateCount(count: Int) {
        var textView = countViews[0]
        textView?.setText(count.toString())
        var button = removeButtons[0]
        button?.setVisibility(if (count > 0) View.VISIBLE else View.GONE)
    }

    /**
     * Does the same update as updateCount, posted to the given text view's queue. Nothing happens
     * when that view is null.
     */
    private fun postCountView(count: Int, textView: TextView?, button: View?) {
        textView?.post {
            textView.setText(count.toString())
            button?.setVisibility(if (count == 0) View.GONE else View.VISIBLE)
        }
    }

    /**
     * Only the false case acts, stopping the refresh indicator of a BaseFabRefreshActivity host.
     * Passing true does nothing here, and the base implementation is not called.
     */
    override fun setLoading(loading: Boolean) {
        val f = activity
        if (f is BaseFabRefreshActivity) {
            if (!loading) {
                f.stopRefreshing()
            }
        }
    }

    companion object {
        /**
         * Shared request code that links the confirmation dialog to onConfirm and onCancel2.
         */
        private val confirmRequestCode = 1
        private val confirmationDialogTag: String = "TAG_CONFIRMATION_DIALOG"
        fun newInstance(): ClearWallFragment {
            val f = ClearWallFragment()
            val b = Bundle()
            f.arguments = b
            return f
        }
    }
}
