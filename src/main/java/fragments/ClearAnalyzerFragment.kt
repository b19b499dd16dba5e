/*
 * Shows, for one analyzer type picked by the host activity's intent, how many items there are, and
 * lets the user remove them all. The type's index picks both the API name in TYPES and the label
 * in LABELS. The count is requested when the activity is created, and again whenever
 * onPlaybackPaused or onPlaybackStopped is called. The remove button opens a confirmation whose
 * confirm sends the clear request. Each of the two requests answers with an Int count, which is
 * shown in the row.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import api.ApiRequests
import app.dialog.MessageDialog
import app.stats.ClearWallBinding
import app.ui.fragment.BaseFragment
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.ui.ClearDataActivity
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import net.ApiRequest

/**
 * The analyzer's clean-up of the host's type (friend requests, deleted friends, deleted followers,
 * communities): how many there are, and a button that removes them all after a confirmation.
 */
class ClearAnalyzerFragment : BaseFragment(), BookmarkListFragment {
    private var binding: ClearWallBinding? = null
    private lateinit var countView: TextView
    private lateinit var removeButton: View
    private var countRequestId: String? = null
    private var removeRequestId: String? = null

    /** The host's type as an index of TYPES and LABELS. */
    private val index get() = requireActivity().intent.getIntExtra(ClearDataActivity.EXTRA_TYPE, 0) -
            ClearDataActivity.TYPE_ANALYZER_REMOVE_INCOMING

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ClearWallBinding.inflate(inflater, container, false)
        val row = inflater.inflate(R.layout.item_clear_info, container, false)
        // The type's index picks the label here and the API name in requestCount; for example, an
        // extra of TYPE_ANALYZER_REMOVE_INCOMING + 1 gives 1, which is "dead_friends".
        row.findViewById<TextView>(R.id.name).setText(LABELS[index])
        countView = row.findViewById(R.id.count)
        removeButton = row.findViewById(R.id.btn_remove)
        // Removal only starts from the dialog's confirm, which onConfirm handles under
        // CONFIRM_REQUEST_CODE.
        removeButton.setOnClickListener {
            val dialog = MessageDialog.newInstanceWithCancel(CONFIRM_REQUEST_CODE, 0, getString(R.string.label_warning),
                getString(R.string.message_analyzer_remove_confirmation), getString(R.string.label_yes), true, null, 0)
            dialog.isCancelable = true
            showDialog(dialog, "TAG_CONFIRMATION_DIALOG")
        }
        // The row goes into the binding's linear layout, inside the scroll view that isPlaying
        // checks.
        binding!!.root.findViewById<LinearLayout>(R.id.linear_layout).addView(row)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped with the view, so isPlaying and onProgressChanged, which use
        // binding!!, hold only while a view exists.
        binding = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showLoading()
        requestCount()
    }

    private fun requestCount() {
        countRequestId = ApiRequests.getAnalyzerCount(TYPES[index], commandReceiver)
    }

    override fun showResult(requestId: String, result: Any?) {
        // The count and the removal both answer with an Int. After a removal, the number shown is
        // the one the removal returns, and the button hides once that number is zero.
        if ((requestId == countRequestId || requestId == removeRequestId) && result is Int) {
            countView.text = result.toString()
            removeButton.visibility = if (result > 0) View.VISIBLE else View.GONE
            hideProgressDialog()
            setLoading(false)
        } else {
            super.showResult(requestId, result)
        }
    }

    override fun onRequestFailed(requestId: String, error: ExceptionWithErrorCode, failedCommand: ApiRequest<*>) {
        super.onRequestFailed(requestId, error, failedCommand)
        // A failed request still ends the progress and the host's refresh.
        hideProgressDialog()
        setLoading(false)
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        if (requestCode == CONFIRM_REQUEST_CODE) {
            showLoading()
            removeRequestId = ApiRequests.clearAnalyzer(TYPES[index], commandReceiver)
        } else {
            super.onConfirm(requestCode, data)
        }
    }

    override fun onCancel2(requestCode: Int, data: Any?) {
        // Cancelling the confirmation does nothing; cancels of other dialogs go to the base class.
        if (requestCode != CONFIRM_REQUEST_CODE) {
            super.onCancel2(requestCode, data)
        }
    }

    /** A pull on the screen stops only this way. */
    override fun setLoading(loading: Boolean) {
        val host = activity
        // Starting to load does nothing here; only the end of loading stops the host's refresh.
        if (!loading && host is BaseFabRefreshActivity) {
            host.stopRefreshing()
        }
    }

    override fun onPlaybackStarted() {}

    /**
     * The host's pause and stop calls act as a refresh: each one asks for the count again.
     */
    override fun onPlaybackPaused() {
        requestCount()
    }

    override fun onPlaybackStopped() {
        requestCount()
    }

    /**
     * True while the scroll view is not at its top, that is, while it can still scroll up.
     */
    override fun isPlaying(): Boolean = binding!!.scrollView.canScrollVertically(-1)

    override fun onProgressChanged(topMargin: Int) {
        val params = binding!!.root.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        binding!!.root.layoutParams = params
    }

    companion object {
        private const val CONFIRM_REQUEST_CODE = 1
        /** The API's name of what each type removes, from TYPE_ANALYZER_REMOVE_INCOMING on. */
        private val TYPES = arrayOf("requests", "dead_friends", "dead_followers", "groups")
        /**
         * In the same order as TYPES, one label per type.
         */
        private val LABELS = intArrayOf(R.string.label_analyzer_requests, R.string.label_analyzer_dead_friends,
            R.string.label_analyzer_dead_followers, R.string.title_communities)

        fun newInstance(): ClearAnalyzerFragment {
            val f = ClearAnalyzerFragment()
            f.arguments = Bundle()
            return f
        }
    }
}
