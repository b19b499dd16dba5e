/*
 * Shows how many likes each content category holds and removes them on request. onCreateView
 * builds one row per labels entry, with a count view and a remove button tagged with the matching
 * types string. onActivityCreated requests the stats, and showResult fills the rows. Confirming
 * the remove dialog starts clearLikes for the tagged type. Each clearLikes response updates that
 * row and sends a new request from offset plus err while the count keeps changing, or while err is
 * 20. Responses are matched against the two stored request ids, and any other id goes to the base
 * class.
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
import app.dialog.MessageDialog
import app.stats.ClearWallBinding
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.vk.sdk.api.model.VKApiClearLikesResponse
import com.vk.sdk.api.model.VKApiLikesStatsResponse
import net.ApiRequest
import util.Logger
import java.util.ArrayList

class ClearInfoFragment : BaseFragment(), BookmarkListFragment {
    private lateinit var rootView: View
    private var binding: ClearWallBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, because binding is cleared there.
     */
    private val requireBinding get() = binding!!

    /**
     * labels and types are parallel by index: row i shows labels[i] and its remove button carries
     * types[i]. Both must keep the same order and at least the same length, and showLikesStats
     * hardcodes indices 0 to 6 in this order.
     */
    private val labels = intArrayOf(
        R.string.label_analyzer_wall,
        R.string.label_analyzer_photo,
        R.string.label_analyzer_video,
        R.string.label_analyzer_market,
        R.string.label_analyzer_links,
        R.string.label_pages,
        R.string.label_articles
    )

    private val types = ArrayList<String>()

    private var statsRequestId: String? = null
    private var removeRequestId: String? = null

    /**
     * Sized from labels and filled in onCreateView; entries stay null until then, which the safe
     * calls elsewhere tolerate.
     */
    private val countViews = arrayOfNulls<TextView>(labels.size)
    private val removeButtons = arrayOfNulls<View>(labels.size)

    private var likesStats: VKApiLikesStatsResponse? = null
    /**
     * Count from the previous clearLikes response. The removal loop stops when a response repeats
     * it.
     */
    private var lastCount = 0

    init {
        types.add("posts")
        types.add("photos")
        types.add("videos")
        types.add("market")
        types.add("links")
        types.add("pages")
        types.add("articles")
    }

    companion object {
        private const val CONFIRM_REQUEST_CODE = 1
        private const val CONFIRM_DIALOG_TAG = "TAG_CONFIRMATION_DIALOG"

        fun newInstance(): ClearInfoFragment {
            val f = ClearInfoFragment()
            f.arguments = Bundle()
            return f
        }
    }

    private fun loadStats() {
        setLoading(true)
        // Only the id is kept; the response arrives later in showResult, which matches it against
        // statsRequestId.
        statsRequestId = ApiRequests.getLikesStats(commandReceiver)
    }

    /**
     * The clicked button's tag, one of the types strings, is passed as the dialog's data, so
     * onConfirm receives the type to clear.
     */
    private val removeClickListener = View.OnClickListener { v ->
        val dlg = MessageDialog.newInstanceWithCancel(CONFIRM_REQUEST_CODE, 0,
            TheApp.getAppContext().getString(R.string.label_warning),
            TheApp.getAppContext().getString(R.string.message_likes_remove_confirmation),
            TheApp.getAppContext().getString(R.string.label_yes), true, v.tag as String?, 0
        )
        dlg.isCancelable = true
        showDialog(dlg, CONFIRM_DIALOG_TAG)
    }

    /**
     * Posting to the view's queue runs the update on the UI thread. A count of 0 hides the remove
     * button. With a null tv nothing is changed, not even the button.
     */
    private fun postCount(count: Int, tv: TextView?, removeBtn: View?) {
        if (tv != null) {
            tv.post(Runnable {
                tv.text = count.toString()

                if (removeBtn != null) {
                    removeBtn.visibility = if (count == 0) View.GONE else View.VISIBLE
                }
            })
        }
    }

    /**
     * Indices 0 to 6 follow the order of types. Each remove button is shown only for a strictly
     * positive count.
     */
    private fun showLikesStats(resp: VKApiLikesStatsResponse) {
        likesStats = resp

        countViews[0]?.text = resp.posts.toString()
        removeButtons[0]?.visibility = if (resp.posts > 0) View.VISIBLE else View.GONE

        countViews[1]?.text = resp.photos.toString()
        removeButtons[1]?.visibility = if (resp.photos > 0) View.VISIBLE else View.GONE

        countViews[2]?.text = resp.videos.toString()
        removeButtons[2]?.visibility = if (resp.videos > 0) View.VISIBLE else View.GONE

        countViews[3]?.text = resp.market.toString()
        removeButtons[3]?.visibility = if (resp.market > 0) View.VISIBLE else View.GONE

        countViews[4]?.text = resp.links.toString()
        removeButtons[4]?.visibility = if (resp.links > 0) View.VISIBLE else View.GONE

        countViews[5]?.text = resp.pages.toString()
        removeButtons[5]?.visibility = if (resp.pages > 0) View.VISIBLE else View.GONE

        countViews[6]?.text = resp.articles.toString()
        removeButtons[6]?.visibility = if (resp.articles > 0) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.trace(32)

        binding = ClearWallBinding.inflate(inflater, container, false)
        rootView = requireBinding.root

        val layout = rootView.findViewById<LinearLayout>(R.id.linear_layout)
        var index = 0
        for (labelId in labels) {
            val v = inflater.inflate(R.layout.item_clear_info, container, false)
            val tv = v.findViewById<TextView>(R.id.name)
            val cv = v.findViewById<TextView>(R.id.count)
            val btn = v.findViewById<View>(R.id.btn_remove)
            btn.tag = types[index]
            btn.setOnClickListener(removeClickListener)
            tv.text = TheApp.getAppContext().getString(labelId)
            countViews[index] = cv
            removeButtons[index] = btn
            layout.addView(v)

            index++
        }

        return rootView
    }

    /**
     * Only the end of loading is acted on, and only when the host is a BaseFabRefreshActivity;
     * passing true does nothing here.
     */
    override fun setLoading(loading: Boolean) {
        val context = activity
        if (context != null && context is BaseFabRefreshActivity) {
            if (!loading) {
                context.stopRefreshing()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showLoading()
        loadStats()
    }

    override fun showResult(requestId: String, result: Any?) {
        Logger.log(32, "onRequestFinished: ", requestId)
        if (TextUtils.equals(statsRequestId, requestId)) {
            val resp = result
            if (resp is VKApiLikesStatsResponse) {
                // Posted to rootView so the row views change on the UI thread.
                rootView.post { showLikesStats(resp) }
            }
            hideProgressDialog()
            setLoading(false)
        } else if (TextUtils.equals(removeRequestId, requestId)) {
            val resp = result
            if (resp is VKApiClearLikesResponse) {
                // The response's type selects the row, so it is expected to be one of the types
                // entries.
                val index = types.indexOf(resp.type)
                // A positive len wins over count; for example, len 0 with count 12 shows 12.
                val count = if (resp.len > 0) resp.len else resp.count
                postCount(count, countViews[index], removeButtons[index])

                // Asks again while the count is positive and differs from the previous response,
                // or whenever err is 20. For example, counts 40, 25, 25 send two more requests and
                // then stop on the repeated 25, and a count of 0 stops at once.
                if ((count > 0 && lastCount != count) || resp.err == 20) {
                    lastCount = count
                    showLoading()
                    // The next batch starts at the response's offset plus err.
                    removeRequestId = ApiRequests.clearLikes(resp.type, resp.offset + resp.err, commandReceiver)
                } else {
                    hideProgressDialog()
                    setLoading(false)
                }
            }
        } else {
            super.showResult(requestId, result)
        }
    }

    override fun onPlaybackStarted() {}

    /**
     * Both pausing and stopping reload the stats.
     */
    override fun onPlaybackPaused() {
        loadStats()
    }

    override fun onPlaybackStopped() {
        loadStats()
    }

    override fun onProgressChanged(topMargin: Int) {
        // The root's layout params must be MarginLayoutParams, or the cast throws.
        val params = rootView.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        rootView.layoutParams = params
    }

    override fun isPlaying(): Boolean {
        // True while the scroll view can still scroll up, that is, while it is not at its top.
        return requireBinding.scrollView.canScrollVertically(-1)
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        if (requestCode == CONFIRM_REQUEST_CODE) {
            showLoading()
            // Reset so that the first positive count of a new removal always differs from
            // lastCount and continues the loop.
            lastCount = 0
            removeRequestId = ApiRequests.clearLikes(data as String, 0, commandReceiver)
        } else {
            if (requestCode == 5632) {
                showLoading()
            }
            super.onConfirm(requestCode, data)
        }
    }

    override fun onCancel2(requestCode: Int, data: Any?) {
        // Cancelling the remove confirmation is ignored; other request codes reach the base class.
        if (requestCode != CONFIRM_REQUEST_CODE) {
            super.onCancel2(requestCode, data)
        }
    }

    override fun onRequestFailed(requestId: String, error: ExceptionWithErrorCode, failedCommand: ApiRequest<*>) {
        Logger.trace(32)
        super.onRequestFailed(requestId, error, failedCommand)
        // Loading ends for every failed request, whatever its id.
        hideProgressDialog()
        setLoading(false)
        if (TextUtils.equals(statsRequestId, requestId)) {

        } else if (TextUtils.equals(removeRequestId, requestId)) {

        }
    }
}
