/*
 * Edits the ban on one owner within a group. When created, it requests the existing ban record and
 * pre-fills the reason, comment, period and comment-visibility controls from it. The done action
 * sends the form back as a ban request. The stored load and save request ids let the shared result
 * callbacks tell the two responses apart. A loaded end date adds an extra first row to the period
 * spinner and sets banEndDate, which getSelectedBanTime uses to shift positions back.
 */
package app.ui.fragment

import android.app.Activity
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import api.ApiRequests
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.view.ArrowDrawable
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.welvevik.vkfree.utils.StringUtils
import com.vk.sdk.api.model.VKApiBanned
import com.vk.sdk.api.model.VKBannedArray
import app.stats.BanUserBinding
import graphics.IconLoader
import java.util.Calendar
import net.ApiRequest
import util.Logger

class BanUserFragment : BaseFragment() {

    private var saveRequestId: String? = null
    private var loadRequestId: String? = null
    private var _binding: BanUserBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    /**
     * Read once from the arguments set by newInstance. Bundle.getInt yields 0 for a missing key,
     * so the !! fails only when there is no arguments bundle at all.
     */
    private val groupId: Int by lazy { getArguments()?.getInt(groupIdArg)!! }
    private val ownerId: Int by lazy { getArguments()?.getInt(ownerIdArg)!! }

    /**
     * End of the loaded ban in Unix seconds. It stays 0 when nothing was loaded or the ban has no
     * end date. A nonzero value means the period spinner has one extra leading row.
     */
    private var banEndDate: Int = 0

    /**
     * Maps the period spinner position to an end timestamp in seconds. Row 0 of the resource
     * array, and any unknown position, yield 0.
     */
    private fun getSelectedBanTime(): Int {
        var pos = binding.spinnerBanPeriod.getSelectedItemPosition()
        // The current ban end date, when known, is inserted as the first entry
        if (banEndDate > 0) {
            pos--
        }

        // Example: with a loaded end date the spinner has six rows. Row 0 gives pos -1 and returns
        // banEndDate, while row 3 gives pos 2 and returns a time one month from now.
        return when (pos) {
            -1 -> banEndDate
            1 -> getTimestampAfter(Calendar.YEAR)
            2 -> getTimestampAfter(Calendar.MONTH)
            3 -> getTimestampAfter(Calendar.WEEK_OF_YEAR)
            4 -> getTimestampAfter(Calendar.DAY_OF_YEAR)
            5 -> getTimestampAfter(Calendar.HOUR)
            else -> 0
        }
    }

    /**
     * Moves the current local time forward by one unit of the given Calendar field, then converts
     * it from milliseconds to whole Unix seconds as an Int.
     */
    private fun getTimestampAfter(field: Int): Int {
        with(Calendar.getInstance()) {
            add(field, 1)
            return (getTimeInMillis() / 1000).toInt()
        }
    }

    /**
     * Uses the app's row layout for the closed spinner and the platform layout for its dropdown.
     */
    private fun setupSpinner(spinner: Spinner, entriesId: Int) {
        val baseContext = requireActivity().getBaseContext()
        val data = spinner.getResources().getStringArray(entriesId).toList()

        val adapter = ArrayAdapter(
            baseContext,
            R.layout.spinner_simple_item,
            data
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.trace(32)
        _binding = BanUserBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val check = StateListDrawable()
        // StateListDrawable picks the first matching state set, and the empty set matches
        // everything, so the disabled icon must be added before the default one.
        check.addState(
            intArrayOf(-android.R.attr.state_enabled),
            IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_30_svg)
        )
        check.addState(
            intArrayOf(),
            IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_svg)
        )

        // Reuses an existing done item so that creating the menu again does not add a duplicate.
        var item: MenuItem? = menu.findItem(R.id.id_done)
        if (item == null) {
            item = menu.add(Menu.NONE, R.id.id_done, Menu.FIRST, R.string.action_done).apply {
                setIcon(check)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        item.setVisible(true)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.id_done -> {
                setLoading(true)
                val groupId: Int = this.groupId
                val ownerId: Int = this.ownerId
                // The reason is sent as its spinner position, and the comment as null when the
                // field has no text.
                val reasonPos: Int = binding.spinnerBanReason.getSelectedItemPosition()
                val banTime: Int = getSelectedBanTime()
                val comment: Editable? = binding.editComment.getText()
                val showComment: Boolean = binding.checkCommentVisible.isChecked()
                // Storing the id lets onRequestFailed and showResult recognise the response to
                // this save.
                saveRequestId = ApiRequests.banUser(
                    groupId,
                    ownerId,
                    reasonPos,
                    banTime,
                    if (comment == null) null else comment.toString(),
                    showComment,
                    commandReceiver
                )
            }
            else -> return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSpinner(binding.spinnerBanReason, R.array.entries_ban_reason)
        setupSpinner(binding.spinnerBanPeriod, R.array.entries_ban_period)
        val arrow = ArrowDrawable(getActivity())
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight())
        binding.checkCommentVisible.setCompoundDrawables(null, null, arrow, null)
    }

    override fun getListId(): Int {
        return R.id.scroll_view
    }

    override fun onRequestError(
        requestId: String,
        error: ExceptionWithErrorCode,
        failedCommand: ApiRequest<*>
    ) {
        super.onRequestError(requestId, error, failedCommand)
        // Any request error clears the loading state.
        setLoading(false)
    }

    override fun onRequestFailed(
        requestId: String,
        error: ExceptionWithErrorCode,
        failedCommand: ApiRequest<*>
    ) {
        // A failed save with API error code 104 skips the base handling. Every other failure,
        // including those from the load request, is passed to it.
        if (!StringUtils.areEqual(saveRequestId, requestId) || error.getApiErrorCode() != 104) {
            super.onRequestFailed(requestId, error, failedCommand)
        }
        setLoading(false)
    }

    override fun showResult(requestId: String, result: Any?) {
        setLoading(false)
        if (StringUtils.areEqual(loadRequestId, requestId)) {
            // Only a VKBannedArray is used, and only its first entry is read. An empty array, a
            // missing entry or missing ban info leaves the form as it was.
            val array = if (result is VKBannedArray) result else null
            if (array != null) {
                val user: VKApiBanned? = array.getOrNull(0)
                if (user != null) {
                    val info = user.banInfo
                    if (info != null) {
                        binding.spinnerBanReason.setSelection(info.reason)
                        binding.editComment.setText(info.comment)
                        val endDate = info.endDate
                        if (endDate > 0) {
                            banEndDate = endDate
                            // The formatted end date goes in at row 0 and pushes the array entries
                            // down by one, so banEndDate is set alongside it.
                            val adapter = binding.spinnerBanPeriod.getAdapter() as ArrayAdapter<CharSequence>
                            val format = getString(R.string.unlock_time_format)
                            val calendar = Calendar.getInstance()
                            // endDate is in seconds, so it is multiplied by 1000L as a Long, which
                            // avoids Int overflow before it is used as milliseconds.
                            calendar.setTimeInMillis(info.endDate * 1000L)
                            adapter.insert(String.format(format, calendar.getTime()), 0)
                        }
                        binding.checkCommentVisible.setChecked(info.commentVisible)
                        return
                    }
                }
            }
        } else if (StringUtils.areEqual(saveRequestId, requestId)) {
            // A null save result leaves the screen open; any non-null result closes it with
            // RESULT_OK.
            if (result != null) {
                finishWithResult(Activity.RESULT_OK, null)
            }
            return
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        // Loading stays on until showResult handles the response matched through loadRequestId.
        setLoading(true)
        loadRequestId = ApiRequests.getBanned(groupId, ownerId, commandReceiver)
    }

    companion object {
        private val groupIdArg: String = "arg.group_id"
        private val ownerIdArg: String = "arg.owner_id"

        /**
         * The lazy groupId and ownerId properties read these arguments back.
         */
        @JvmStatic
        fun newInstance(groupId: Int, ownerId: Int): BanUserFragment {
            val f = BanUserFragment()
            val bundle = Bundle()
            bundle.putInt(groupIdArg, groupId)
            bundle.putInt(ownerIdArg, ownerId)
            f.setArguments(bundle)
            return f
        }
    }
}
