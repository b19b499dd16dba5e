/*
 * Shows one message, with its author, in a single-item chat-style list, and routes taps on its
 * contents to new screens or dialogs. newInstance packs the message and author into the arguments,
 * and onCreate reads them back. onAttach takes the header gap and status bar height from a
 * HeaderHost activity. onCreateView inflates the binding and hides the input controls.
 * onActivityCreated restores a saved gap, offsets the progress and empty views, builds the adapter
 * from theme colours and loads it with the one message. headerBarGap is shared by onAttach,
 * onCreateView, onSaveInstanceState and onActivityCreated.
 */
package app.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.newsfeed.ThreadItemsAdapter
import app.stats.FragmentThreadBinding
import app.dialog.MessageDialog
import api.IntentFactory
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.commands.AddVoteCommand
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.ui.adapter.AuthorHolder
import com.welvevik.vkfree.ui.view.HeaderHost
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.vk.sdk.api.model.VKApiComment
import com.vk.sdk.api.model.VKApiDocument
import com.vk.sdk.api.model.VKApiMarket
import com.vk.sdk.api.model.VKApiMessage
import com.vk.sdk.api.model.VKApiPhotoAlbum
import com.vk.sdk.api.model.VKApiPoll
import com.vk.sdk.api.model.VKApiPost
import com.vk.sdk.api.model.VKApiPreview
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKMessagesArray
import net.ApiRequest
import util.AttachmentHelper
import util.DisplayUtils
import util.Logger
import java.lang.ref.WeakReference

class ThreadFragment : BaseFragment(), BookmarkListFragment {

    companion object {
        private val ARG_MESSAGE_KEY = "arg.message"
        private val ARG_AUTHOR_KEY = "arg.author"

        /**
         * Exposes the argument key so other code can read the same entry that newInstance writes.
         */
        fun getAuthorKey(): String = ARG_AUTHOR_KEY

        fun getMessageKey(): String = ARG_MESSAGE_KEY

        /**
         * This is the only shown way to supply the arguments that onCreate asserts are present, so
         * creating the fragment any other way makes onCreate throw.
         */
        fun newInstance(msg: VKApiMessage, author: AuthorHolder): ThreadFragment {
            val f = ThreadFragment()
            val args = Bundle()
            args.putParcelable(ARG_MESSAGE_KEY, msg)
            args.putParcelable(ARG_AUTHOR_KEY, author)
            f.arguments = args
            return f
        }
    }

    private var message: VKApiMessage? = null
    private var author: AuthorHolder? = null

    private var viewBinding: FragmentThreadBinding? = null

    private lateinit var rootView: View

    private var headerBarGap: Int = 0
    private var statusBarHeight: Int = 0

    /**
     * Set only when the attaching activity implements the Host marker interface; the weak
     * reference keeps the fragment from holding the activity alive.
     */
    private var activityRef: WeakReference<Host>? = null

    /** Assigned only in onActivityCreated. */
    private lateinit var itemsAdapter: ThreadItemsAdapter

    /**
     * Throws a NullPointerException if read before onCreateView has assigned viewBinding.
     */
    private val binding: FragmentThreadBinding
        get() = viewBinding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! asserts that both arguments exist, so a fragment built without newInstance fails
        // here rather than later in onActivityCreated.
        message = arguments?.getParcelable<VKApiMessage>(ARG_MESSAGE_KEY)!!
        author = arguments?.getParcelable<AuthorHolder>(ARG_AUTHOR_KEY)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Logger.log(32)

        viewBinding = FragmentThreadBinding.inflate(inflater, container, false)
        rootView = binding.root

        // Nullable lookups let a layout that lacks any of these views skip that step instead of
        // crashing.
        rootView.findViewById<View?>(R.id.buttons)?.visibility = View.GONE
        rootView.findViewById<View?>(R.id.separator)?.visibility = View.GONE
        rootView.findViewById<View?>(R.id.record_view)?.visibility = View.GONE
        // Sizes the empty text to the visible area below the header, for example a 1920 px screen
        // with a 200 px gap gives 1720 px. The gap comes from onAttach, because the value saved in
        // onSaveInstanceState is only restored later, in onActivityCreated.
        rootView.findViewById<View?>(R.id.empty_text)?.layoutParams?.height = DisplayUtils.getScreenHeight() - headerBarGap

        return rootView
    }

    /**
     * Playback callbacks are empty and isPlaying reports false, so no media state is kept here.
     */
    override fun isPlaying(): Boolean = false

    override fun onPlaybackStarted() {
        // NOP
    }

    override fun onPlaybackStopped() {
        // NOP
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onActivityCreated can use the same gap after the fragment is recreated,
        // overriding the value onAttach just read.
        outState.putInt("headerBarGap", headerBarGap)
    }

    override fun onPlaybackPaused() {
        // NOP
    }

    override fun onRequestFailed(requestId: String, error: ExceptionWithErrorCode,
                                 failedCommand: ApiRequest<*>) {
        super.onRequestFailed(requestId, error, failedCommand)
    }

    override fun showResult(requestId: String, responseData: Any) {
        super.showResult(requestId, responseData)
    }

    /**
     * If the root view has margin layout params, only the root's top margin moves and the method
     * returns early. Otherwise the progress and empty views are shifted one by one, and those
     * casts assume their parent is a RelativeLayout.
     */
    override fun onProgressChanged(margin: Int) {
        if (rootView.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = rootView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = margin
            rootView.layoutParams = params
            return
        }
        if (binding.progress != null) {
            val lp = binding.progress.layoutParams as RelativeLayout.LayoutParams
            lp.topMargin = margin
            binding.progress.layoutParams = lp
        }
        if (binding.emptyView != null) {
            val lp = binding.emptyView.layoutParams as RelativeLayout.LayoutParams
            lp.topMargin = margin
            binding.emptyView.layoutParams = lp
        }
    }

    @SuppressLint("ResourceType")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            headerBarGap = savedInstanceState.getInt("headerBarGap")
        }

        if (headerBarGap > 0) {
            // Centres the progress and empty views in the space the header takes beyond the status
            // bar, using integer division: a 201 px gap with a 60 px status bar gives 141 / 2 = 70
            // px.
            binding.progress.translationY = ((headerBarGap - statusBarHeight) / 2).toFloat()
            binding.emptyView.translationY = ((headerBarGap - statusBarHeight) / 2).toFloat()
        }

        // The index passed to getColor is the position in this attribute array, so 4 and 5 are the
        // left and right chat background colours. If the theme lacks either attribute, 0 is used.
        val ta = requireActivity().theme.obtainStyledAttributes(intArrayOf(
            R.attr.colorPrimary,
            R.attr.colorPrimaryDark,
            R.attr.colorAccent,
            R.attr.colorAccentDark,
            R.attr.themeChatLeftBgColor,
            R.attr.themeChatRightBgColor)
        )
        val leftColor = ta.getColor(4, 0)
        val rightColor = ta.getColor(5, 0)

        // itemListener is a property initializer, so it already exists when this runs, even though
        // it is declared further down.
        itemsAdapter = ThreadItemsAdapter(activity, itemListener,
            0, leftColor, rightColor)

        binding.recycler.layoutManager = LinearLayoutManager(activity)
        binding.recycler.adapter = itemsAdapter

        val items = VKMessagesArray()
        items.add(message!!)

        val authors = SparseArray<AuthorHolder>()
        // Authors are keyed by id, so the adapter can find the single author of the single
        // message.
        authors.append(author!!.id, author)

        itemsAdapter.setMessages(items, authors, true, null)
    }

    /**
     * Runs before onCreate and onCreateView, which is what makes the header gap available when
     * onCreateView sizes the empty text.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        if (activity is Host) {
            activityRef = WeakReference(activity)
        }

        if (activity is HeaderHost) {
            headerBarGap = activity.getHeaderBarGap()
            statusBarHeight = DisplayUtils.getStatusBarHeight(activity)
        }
    }

    /**
     * While loading, the list is made INVISIBLE so it keeps its layout space, and the progress bar
     * is GONE once loading ends. The swipe indicator and the host's refresh are stopped in both
     * states.
     */
    override fun setLoading(loading: Boolean) {
        if (binding.recycler != null) {
            binding.recycler.setVisibility(if (loading) View.INVISIBLE else View.VISIBLE)
        }
        if (binding.progress != null) {
            binding.progress.setVisibility(if (loading) View.VISIBLE else View.GONE)
        }

        binding.swipeRefresh?.let {
            it.isRefreshing = false
        }

        val host = activity
        if (host is BaseFabRefreshActivity) {
            host.stopRefreshing()
        }
    }

    /**
     * Most callbacks do nothing. The five can* checks all return false, and the remaining handlers
     * open a screen through IntentFactory or show a dialog.
     */
    private val itemListener =
        object : ThreadItemsAdapter.ItemsAdapterListener {
        override fun canDeletePost(post: VKApiPost) = false

        override fun onPostLikesClick(pos: Int, post: VKApiPost) {
            // NOP
        }

        override fun onAudioMessageClick(pos: Int, preview: VKApiPreview) {
            // NOP
        }

        override fun onPostOpen(post: VKApiPost, profiles: HashMap<Int, AuthorHolder>, showComments: Boolean) {
            // Passes the author map and the comments flag straight through, so the opened post
            // shows the same profiles.
            startActivity(IntentFactory.postView(post, profiles, showComments))
        }

        override fun onPollClick(poll: VKApiPoll, author: AuthorHolder) {
            startActivity(IntentFactory.newPollIntent(poll, author))
        }

        override fun onProfileClick(authorId: Int, authorName: String, authorImageUrl: String) {
            val intent = IntentFactory.profile(authorId, authorName, authorImageUrl)
            // profile can return null. Nothing is started in that case.
            if (intent != null) {
                startActivity(intent)
            }
        }

        override fun onUrlClick(url: String) {
            startActivity(IntentFactory.openUrl(url, true))
        }

        override fun onOwnerClick(id: String, title: String, isGroup: Boolean) {
            startActivity(IntentFactory.ownerProfile(activity, id, title, isGroup, primaryColor))
        }

        override fun onAppLinkClick(companyId: String, id: String, title: String) {
            startActivity(IntentFactory.externalApp(companyId, id, title))
        }

        override fun onPostAttachmentClick(post: VKApiPost, photo: VKAttachments.VKDrawableAttachment) {
            // NOP
        }

        override fun onAttachmentClick(message: VKApiMessage, photo: VKAttachments.VKDrawableAttachment) {
            // Passes the fragment itself, so the helper works with this fragment when opening the
            // attachment.
            AttachmentHelper.openAttachment(this@ThreadFragment, message, photo)
        }

        override fun canEditPost(post: VKApiPost) = false

        override fun onMessageClick(message: VKApiMessage, pos: Int) {
            // NOP
        }

        override fun onPostCommentsClick(pos: Int, post: VKApiPost) {
            // NOP
        }

        override fun onPostAuthorClick(pos: Int, post: VKApiPost) {
            // NOP
        }

        override fun onCommentClick(post: VKApiPost, profiles: HashMap<Int, AuthorHolder>, parentComment: VKApiComment) {
            // NOP
        }

        override fun onMarketClick(market: VKApiMarket) {
            startActivity(IntentFactory.marketItem(market))
        }

        override fun onLoadMore(pos: Int) {
            // NOP
        }

        override fun canBookmarkPost(post: VKApiPost) = false

        override fun onPostBookmarkClick(pos: Int, post: VKApiPost) {
            // NOP
        }

        override fun onPostClick(post: VKApiPost) {
            // NOP
        }

        override fun onMessageLongClick(message: VKApiMessage, pos: Int) {
            // NOP
        }

        // The link and location rows of this version's adapter call no such handler.
        fun onPostLinkClick(postId: String) {
            startActivity(IntentFactory.postIntentById(postId))
        }

        // Latitude and longitude are passed on as strings, unparsed.
        fun onLocationClick(title: String, lat: String, lon: String) {
            startActivity(IntentFactory.newMapIntent(title, lat, lon))
        }

        override fun onPostMenuClick(post: VKApiPost) {
            // NOP
        }

        override fun canPinPost(post: VKApiPost) = false

        // Only switches the fragment into its loading state; the ids are not used past this point.
        override fun onDocumentsRequest(videoId: String, postId: String) {
            val attachments = ArrayList<String>(1)
            attachments.add(videoId)
            showLoading()
        }

        override fun onHeaderClick() {
            // NOP
        }

        override fun onPostRepostClick(pos: Int, post: VKApiPost) {
            // NOP
        }

        override fun canReportPost(post: VKApiPost) = false

        override fun onDocumentClick(doc: VKApiDocument) {
            // GIF documents open the viewer, and every other document gets a dialog shown under
            // the tag "tag.doc".
            if (doc.isGif) {
                startActivity(IntentFactory.gifViewer(doc))
            } else {
                showDialog(AttachmentHelper.documentDialog(doc), "tag.doc")
            }
        }

        override fun onVote(voteHolder: AddVoteCommand.VoteHolder, selected: Boolean, ids: ArrayList<Long>) {
            // NOP
        }

        override fun onAudioSearch(query: String) {
            // Builds a cancelable warning dialog from string resources read through the
            // application context, carrying the search query in its arguments, and shows it under
            // the tag "music_warning".
            val dlg = MessageDialog.newInstanceWithCancel(1002,
                0, TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_riaa_warning),
                TheApp.getContext().getString(R.string.label_search), true, query, 0)
            dlg.isCancelable = true
            showDialog(dlg, "music_warning")
        }

        override fun onAlbumClick(album: VKApiPhotoAlbum) {
            // NOP
        }

        override fun onPostShareClick(pos: Int, post: VKApiPost) {
            // NOP
        }
    }

    /**
     * Empty marker interface: an activity opts into being held in activityRef by implementing it.
     */
    interface Host
}
