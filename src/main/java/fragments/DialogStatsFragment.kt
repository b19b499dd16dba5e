/*
 * Counts a conversation's messages and draws its stats. loadStats requests the first batch of
 * messages from id 0, plus one attachment-count request for each of eight kinds. Each batch is
 * added to stats; while the batch was not empty and fewer messages than the reported total are
 * held, the next batch is requested from the answer's lastMessageId. When the batches end,
 * showStats fills in each side's share, the first date, the span and the chart. The tab bar and
 * the arrows then redraw the chart for another month or year. A call to onPlaybackPaused or
 * onPlaybackStopped starts the whole load again.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import api.ApiRequests
import app.stats.DialogStatsBinding
import app.ui.fragment.BaseFragment
import com.vk.sdk.api.model.VKApiAttachmentStat
import com.vk.sdk.api.model.VKApiDialogStat
import com.vk.sdk.api.model.VKApiDialogStatsResponse
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.ui.adapter.AuthorHolder
import java.util.Calendar

/**
 * A conversation's stats: the messages and words of each side, since when the two talk, the
 * attachments by kind, and the messages a day of a month (or a month of a year) on the chart.
 * The messages come in batches (execute.getDialogStats) until all are counted.
 */
class DialogStatsFragment : BaseFragment(), BookmarkListFragment {
    private var binding: DialogStatsBinding? = null
    private var dialogId = 0
    private lateinit var author: AuthorHolder
    /**
     * Messages from all batches so far; a stat of type 1 counts as the user's, and any other type
     * as the other side's.
     */
    private val stats = ArrayList<VKApiDialogStat>()
    private var statsRequestId: String? = null
    /**
     * Maps each request id to the view that shows that kind's count; an entry leaves the map when
     * its answer arrives.
     */
    private val attachmentRequests = HashMap<String, TextView>()
    /**
     * The month or year the chart shows. It is set to the last message's time once all messages
     * are in, and the arrows move it.
     */
    private val period: Calendar = Calendar.getInstance()
    private var yearMode = false

    companion object {
        private const val ARG_DIALOG_ID = "arg.DIALOG_ID"
        private const val ARG_AUTHOR = "arg.AUTHOR"

        fun newInstance(dialogId: Int, author: AuthorHolder): DialogStatsFragment {
            val f = DialogStatsFragment()
            val args = Bundle()
            args.putInt(ARG_DIALOG_ID, dialogId)
            args.putParcelable(ARG_AUTHOR, author)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogId = requireArguments().getInt(ARG_DIALOG_ID)
        author = requireArguments().getParcelable(ARG_AUTHOR)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogStatsBinding.inflate(inflater, container, false)
        binding = b
        b.name.text = author.name
        b.labelUserName.text = author.name
        getImageLoader().displayImage(author.photo, b.userAvatar, 0)
        // what the app has no word list for stays hidden
        b.layoutMat.visibility = View.GONE
        b.tabBarRadio.setOnCheckedChangeListener { _, id ->
            yearMode = id == R.id.btn_year
            showChart()
        }
        b.btnLeft.setOnClickListener { move(-1) }
        b.btnRight.setOnClickListener { move(1) }
        b.btnShare.setOnClickListener { share() }
        return b.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadStats()
    }

    private fun loadStats() {
        // Starting over empties the earlier batches, so a reload does not count messages twice.
        stats.clear()
        statsRequestId = ApiRequests.getDialogStats(dialogId, 0, commandReceiver)
        val b = binding!!
        val counts = arrayOf(b.photoCount, b.videoCount, b.audioCount, b.docsCount, b.linksCount, b.marketCount,
            b.postsCount, b.giftsCount)
        val types = arrayOf("photo", "video", "audio", "doc", "link", "market", "wall", "gift")
        for (i in types.indices) {
            // Each kind's request id is tied to its view; for example, the "wall" answer goes to
            // postsCount.
            attachmentRequests[ApiRequests.getAttachmentsStat(dialogId, types[i], commandReceiver)] = counts[i]
        }
    }

    override fun showResult(requestId: String, result: Any?) {
        val b = binding
        // While the view is gone, or for ids not handled here, results go to the base class.
        if (b != null && TextUtils.equals(statsRequestId, requestId) && result is VKApiDialogStatsResponse) {
            stats.addAll(result.items)
            b.progressTotal.max = result.count
            b.progressTotal.progress = stats.size
            b.loadingText.text = getString(R.string.label_stats_loaded, stats.size, result.count)
            // Paging stops on an empty batch even when fewer than count messages have arrived, and
            // also once stats holds count or more.
            if (result.items.isNotEmpty() && stats.size < result.count) {
                statsRequestId = ApiRequests.getDialogStats(dialogId, result.lastMessageId, commandReceiver)
            } else {
                showStats(b)
            }
        } else if (b != null && result is VKApiAttachmentStat && attachmentRequests.containsKey(requestId)) {
            // remove returns the view and drops the id, so a second answer to the same id falls
            // through to the base class.
            attachmentRequests.remove(requestId)!!.text = result.count.toString()
        } else {
            super.showResult(requestId, result)
        }
    }

    private fun showStats(b: DialogStatsBinding) {
        setLoading(false)
        b.loadingText.visibility = View.GONE
        b.progressTotal.visibility = View.GONE
        val mine = stats.filter { it.type == 1 }
        val theirs = stats.filter { it.type != 1 }
        showShare(b.messagesYou, b.messagesUser, b.messagesPercentage, b.progressMessages, b.totalMessages,
            mine.size, theirs.size)
        showShare(b.wordsYou, b.wordsUser, b.wordsPercentage, b.progressWords, b.totalWords,
            mine.sumOf { it.wordsCount }, theirs.sumOf { it.wordsCount })
        if (stats.isNotEmpty()) {
            // Times are in seconds, hence the factor of 1000 when they are used as dates.
            val first = stats.minOf { it.time }.toLong()
            val last = stats.maxOf { it.time }.toLong()
            b.dialogStart.text = DateFormat.getDateFormat(requireContext()).format(first * 1000)
            // Whole days between the first and last message, plus one. Messages on the same day
            // give 1; messages 36 hours apart give 129600 / 86400 + 1 = 2.
            b.dialogDuration.text = ((last - first) / 86400 + 1).toString()
            period.timeInMillis = last * 1000
        }
        showChart()
    }

    /** The user's and the other's counts, the total, and the user's part of it in percent. */
    private fun showShare(you: TextView, user: TextView, percentage: TextView, bar: ProgressBar, total: TextView,
                          yours: Int, others: Int) {
        you.text = yours.toString()
        user.text = others.toString()
        total.text = (yours + others).toString()
        // An integer percent, rounded down: 3 of 7 messages gives 300 / 7 = 42. When neither side
        // has anything the result is 0, so there is no division by zero.
        val part = if (yours + others > 0) yours * 100 / (yours + others) else 0
        percentage.text = "$part%"
        bar.max = 100
        bar.progress = part
    }

    /** The messages of each day of the period's month, or of each month of its year. */
    private fun showChart() {
        val b = binding ?: return
        // One slot per month of the period's year, or one per day of its month, for example 29 in
        // a leap-year February.
        val values = IntArray(if (yearMode) 12 else period.getActualMaximum(Calendar.DAY_OF_MONTH))
        val day = Calendar.getInstance()
        for (stat in stats) {
            day.timeInMillis = stat.time * 1000L
            if (day.get(Calendar.YEAR) == period.get(Calendar.YEAR)
                && (yearMode || day.get(Calendar.MONTH) == period.get(Calendar.MONTH))) {
                // Calendar months start at 0 and days at 1, so both give 0-based slots.
                values[if (yearMode) day.get(Calendar.MONTH) else day.get(Calendar.DAY_OF_MONTH) - 1]++
            }
        }
        b.chart.setValues(values)
        // LLLL gives the standalone month name.
        b.dateText.text = DateFormat.format(if (yearMode) "yyyy" else "LLLL yyyy", period)
    }

    private fun move(step: Int) {
        // Calendar rolls over, so one step back from January lands on December of the year before.
        period.add(if (yearMode) Calendar.YEAR else Calendar.MONTH, step)
        showChart()
    }

    private fun share() {
        val b = binding ?: return
        // The text carries all messages, the user's messages, the words of both sides, and the
        // start date as it currently appears on screen.
        val text = getString(R.string.label_stats_share_text, author.name, stats.size, stats.count { it.type == 1 },
            stats.sumOf { it.wordsCount }, b.dialogStart.text)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), null))
    }

    override fun setLoading(loading: Boolean) {
        val context = activity
        // Only the end of loading does anything here: it stops the host's refresh.
        if (!loading && context is BaseFabRefreshActivity) {
            context.stopRefreshing()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPlaybackStarted() {}

    override fun onPlaybackPaused() {
        loadStats()
    }

    override fun onPlaybackStopped() {
        loadStats()
    }

    override fun onProgressChanged(topMargin: Int) {
        val root = binding?.root ?: return
        val params = root.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        root.layoutParams = params
    }

    override fun isPlaying(): Boolean {
        // False when there is no view.
        return binding?.scrollView?.canScrollVertically(-1) ?: false
    }
}
