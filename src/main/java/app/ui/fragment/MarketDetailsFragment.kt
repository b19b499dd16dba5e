/*
 * Shows one market item's detail screen on top of the post-details base class: a header with a
 * photo pager, price, description, likes and a contact-seller button, followed by the item's
 * comments. onActivityCreated reads the item from the fragment arguments and asks for comments.
 * onCommentsLoaded then replaces the item with the loaded copy, records the owning user or
 * community, and decides whether replying is allowed. Like, delete, favorite and comment actions
 * each start an ApiRequests call and keep the returned key in a field. showResult and
 * onRequestFailed compare each incoming request id against those keys to pick the branch that
 * handles it.
 */
package app.ui.fragment

import adapter.PagerViewAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import api.ApiRequests
import api.IntentFactory
import app.dialog.MessageDialog
import app.newsfeed.PostItemState
import app.newsfeed.PostListener
import app.newsfeed.PostViewHolder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.adapter.AuthorHolder
import com.welvevik.vkfree.ui.view.BaseImageView
import com.welvevik.vkfree.ui.view.ColoredButton
import com.welvevik.vkfree.ui.view.EmojiconTextView
import com.welvevik.vkfree.ui.view.FontTextView
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.viewpagerindicator.CirclePageIndicator
import com.vk.sdk.api.model.VKApiComment
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKApiMarket
import com.vk.sdk.api.model.VKApiMarketCommentsWithLikes
import com.vk.sdk.api.model.VKApiPhoto
import com.vk.sdk.api.model.VKApiPost
import com.vk.sdk.api.model.VKApiUserFull
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKPhotoArray
import com.vk.sdk.api.model.VKUsersArray
import com.vk.sdk.util.VKUtil
import graphics.IconLoader
import image.ImageLoader
import net.ApiRequest
import util.ClipboardUtils
import util.ClipboardUtils2
import util.DisplayUtils
import util.Logger
import util.UserFormatter
import java.lang.ref.WeakReference

class MarketDetailsFragment : PostDetailsFragment() {
    /**
     * Set in onActivityCreated from the arguments and replaced in onCommentsLoaded, so any method
     * that reads it before onActivityCreated throws UninitializedPropertyAccessException.
     */
    private lateinit var market: VKApiMarket

    /**
     * Keys of in-flight requests, matched against incoming ids in showResult and onRequestFailed;
     * likeRequestId also acts as a busy flag, since canLike refuses while it is non-null and both
     * result paths reset it to null.
     */
    private var likeRequestId: String? = null
    private var deleteRequestId: String? = null
    private var addFavoriteRequestId: String? = null
    private var removeFavoriteRequestId: String? = null

    /**
     * Filled only by onCommentsLoaded; ownerCommunity drives canContactSeller, contactSeller and
     * hasAvatarMenu, while ownerUser is used by contactSeller when no community is known.
     */
    private var ownerCommunity: VKApiCommunityFull? = null
    private var ownerUser: VKApiUserFull? = null

    /**
     * Keyed by AuthorHolder.id and replaced as a whole on each successful load; hasPendingFeedItem
     * reports true once it holds at least one author.
     */
    private var authorHolders: Map<Int, AuthorHolder> = emptyMap()
    /**
     * Starts as an empty array and is replaced through setLikedUsers; bindLikedUsers draws avatars
     * from it.
     */
    private var likedUsers: VKUsersArray? = VKUsersArray()

    /**
     * True only when an owner community is known and either its market settings name a contact_id
     * of zero or more, or it accepts messages and availability is 0. Example: contact_id -1,
     * can_message true, availability 1 gives false. For items owned by a user this is always
     * false, so bind leaves the contact button disabled.
     */
    private fun canContactSeller(): Boolean {
        val community = ownerCommunity
        if (community != null) {
            val marketInfo = community.market
            if (marketInfo != null && marketInfo.contact_id >= 0) {
                return true
            }
            if (community.can_message && market.availability == 0) {
                return true
            }
        }
        return false
    }

    /**
     * Commenting is allowed when the item permits it, or when the current user owns the item even
     * though it does not; onCommentsLoaded uses this to show or hide the reply view.
     */
    private fun canComment(): Boolean {
        if (!market.can_comment) {
            if (!ApiRequests.getInstance().isCurrentUser(market.owner_id)) {
                return false
            }
        }
        return true
    }

    /**
     * The holder is stored in the header's tag so that bindLikedUsers can fetch it again;
     * windowColor is handed to the holder's position parameter, which is then passed to the like
     * and repost state helpers.
     */
    override fun onCreateHeaderView(parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.getContext())
        headerView = inflater.inflate(R.layout.list_item_market_details, parent, false)
        headerView.tag = MarketViewHolder(headerView, this, windowColor)
        return headerView
    }

    /**
     * Left empty because the header is filled by MarketViewHolder.bind, which bindLikedUsers
     * calls.
     */
    override fun onPostBound(array: VKApiPost?) {}

    /**
     * Attach and delete appear only while the reply view is visible, and delete only on the user's
     * own item; edit is always hidden and report is hidden on the user's own item. Exactly one of
     * the bookmark items shows, chosen by is_favorite. onCommentsLoaded invalidates the menu after
     * it changes reply visibility, so this runs again with the loaded state.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.post_details, menu)
        val attach = menu.findItem(R.id.id_attach)
        if (attach != null) {
            attach.icon = IconLoader.getDrawable(
                TheApp.getContext(),
                R.drawable.ic_post_attach_svg
            )
        }
        if (replyView.getVisibility() == View.VISIBLE) {
            menu.findItem(R.id.id_attach).isVisible = true
            menu.findItem(R.id.more_delete).isVisible = adapter.isOwnPost()
        } else {
            menu.findItem(R.id.id_attach).isVisible = false
            menu.findItem(R.id.more_delete).isVisible = false
        }
        menu.findItem(R.id.more_edit).isVisible = false
        menu.findItem(R.id.more_report).isVisible = !adapter.isOwnPost()
        val add: MenuItem = menu.findItem(R.id.more_bookmark_add)
        add.isVisible = !market.is_favorite
        val remove: MenuItem = menu.findItem(R.id.more_bookmark_remove)
        remove.isVisible = market.is_favorite
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The flag is flipped before the server answers; if the request fails, onRequestFailed flips
     * it back and rebuilds the menu.
     */
    override fun onBookmarkRemove() {
        showLoading()
        market.is_favorite = !market.is_favorite
        removeFavoriteRequestId =
            ApiRequests.removeMarketFromFavorites(market.owner_id, market.id, commandReceiver)
    }

    /**
     * Starts the first-page request (offset 0, count 30) for the item's comments and returns that
     * request's key.
     */
    override fun currentSortKey(): String {
        return ApiRequests.getMarketCommentsExtended(
            market,
            market.owner_id,
            0,
            30,
            commandReceiver
        )
    }

    override fun currentSortOrder(): String? {
        return market.getStringId()
    }

    /**
     * ownerCommunity is null until comments have loaded, so the holder wraps null at that point.
     */
    override fun currentAuthor(): AuthorHolder? {
        return AuthorHolder(ownerCommunity)
    }

    /**
     * Later pages use the caller's offset and take 100 comments per request.
     */
    override fun commentRequestKeyFor(offset: Int): String {
        return ApiRequests.getMarketComments(
            market,
            market.owner_id,
            offset,
            100,
            commandReceiver
        )
    }

    /**
     * commentFromGroup and replyCommentId come from the base class; the null slot is the payload
     * id, which sendCommentPayload fills instead of message and attachments.
     */
    override fun sendComment(message: String, attachments: List<String>): String {
        return ApiRequests.addMarketComment(
            market.id,
            market.owner_id,
            message,
            attachments,
            commentFromGroup,
            replyCommentId,
            null,
            commandReceiver
        )
    }

    override fun sendCommentPayload(id: String): String {
        return ApiRequests.addMarketComment(
            market.id,
            market.owner_id,
            null,
            null,
            commentFromGroup,
            replyCommentId,
            id,
            commandReceiver
        )
    }

    override fun getTargetUserId(): Int {
        return market.owner_id
    }

    /**
     * This starts the like request as well as deciding; it picks addLike or deleteLike from
     * user_likes before the caller flips it. Example: user_likes false and count 5 start addLike,
     * return true, and MarketViewHolder.onClick then sets true and 6. A failure calls
     * toggleMarketLike to restore false and 5; a success sets the count from the result in
     * showResult.
     */
    override fun canLike(post: VKApiPost?): Boolean {
        if (likeRequestId != null) {
            // previous request isn't finished yet
            return false
        }
        if (!market.likes.user_likes) {
            likeRequestId = ApiRequests.addLike(
                "market",
                market.owner_id,
                market.id,
                null,
                commandReceiver
            )
        } else {
            likeRequestId = ApiRequests.deleteLike(
                "market", market.owner_id,
                market.id, commandReceiver
            )
        }
        return true
    }

    /**
     * Same optimistic flip as onBookmarkRemove, undone by onRequestFailed if the request fails.
     */
    override fun onBookmarkAdd() {
        showLoading()
        market.is_favorite = !market.is_favorite
        addFavoriteRequestId = ApiRequests.addMarketToFavorites(market.owner_id, market.id, commandReceiver)
    }

    override fun onPostClicked(post: VKApiPost?) {}

    /**
     * Expects "ownerId_itemId", so "-12_34" gives owner -12 and item 34; an id without an
     * underscore leaves one part and parts[1] throws. The delete result is handled in showResult's
     * deleteRequestId branch.
     */
    override fun onTextCopied(id: String) {
        val parts = id.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // both parts must be numeric
        val ownerId = parts[0].toInt()
        val itemId = parts[1].toInt()
        showLoading()
        deleteRequestId = ApiRequests.deleteMarket(ownerId, itemId, commandReceiver)
    }

    /**
     * The repost callbacks ignore their post argument and always act on market, returning true.
     */
    override fun onRepostToGroup(post: VKApiPost?): Boolean {
        startCommunityPicker(market)
        return true
    }

    override fun canRepostToWall(post: VKApiPost?): Boolean {
        repostWithComment(market)
        return true
    }

    override fun onRepostMessage(post: VKApiPost?): Boolean {
        startActivity(IntentFactory.shareViaMessage(market))
        return true
    }

    /**
     * True for negative owner ids.
     */
    override fun shouldUseSimpleChooser(): Boolean {
        return market.owner_id < 0
    }

    override fun onLikedClick() {
        startActivity(
            IntentFactory.createLikesIntent(
                "market", market.owner_id,
                market.id
            )
        )
    }

    /**
     * Copies the item's attachment string, passing the title as the second argument.
     */
    override fun copyLink() {
        ClipboardUtils.copyText(
            market.toAttachmentString(),
            market.title
        )
    }

    /**
     * Opens a new-comment screen for this item with the chosen comment attached as the parent
     * extra.
     */
    override fun onReplyToComment(comment: VKApiComment?, holder: AuthorHolder?) {
        val intent: Intent = IntentFactory.newMarketComment(market)
        intent.putExtra("arg.EXTRA_PARENT_COMMENT", comment)
        startActivity(intent)
    }

    /**
     * The key goes into refreshRequestKey, so a failure with API error code 13 reaches the
     * permissions dialog branch in onRequestFailed.
     */
    override fun deleteComment(commentId: Int) {
        refreshRequestKey = ApiRequests.deleteMarketComment(market.owner_id, commentId, commandReceiver)
    }

    /**
     * commentId is passed straight to adapter.getItem; onActivityResult here handles only request
     * code 100, so results for 1001 go to the base class.
     */
    override fun editComment(commentId: Int) {
        val comment: VKApiComment = adapter.getItem(commentId)
        val intent: Intent = IntentFactory.editMarketComment(comment, market)
        startActivityForResult(intent, 1001)
    }

    /**
     * Opens the likes list of one comment, using the "market_comment" type.
     */
    override fun copyCommentText(commentId: Int) {
        val intent: Intent = IntentFactory.createLikesIntent(
            "market_comment",
            market.owner_id,
            commentId
        )
        startActivity(intent)
    }

    /**
     * Comment likes use the base field likeRequestKey, not likeRequestId, so showResult's
     * item-like branch never takes these results.
     */
    override fun likeComment(commentId: Int) {
        likeRequestKey = ApiRequests.addLike(
            "market_comment",
            market.owner_id,
            commentId,
            null,
            commandReceiver
        )
    }

    override fun unlikeComment(commentId: Int) {
        likeRequestKey = ApiRequests.deleteLike(
            "market_comment",
            market.owner_id,
            commentId,
            commandReceiver
        )
    }

    override fun hasPendingFeedItem(): Boolean {
        return !authorHolders.isEmpty()
    }

    /**
     * Same condition that sets isAttachAvailable in onCommentsLoaded: an admin whose admin_level
     * is above 1.
     */
    override fun hasAvatarMenu(): Boolean {
        return ownerCommunity != null && ownerCommunity!!.is_admin && ownerCommunity!!.admin_level > 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 100 reloads the comments here.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            reloadComments(true)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Confirmations from the permissions dialog stop here; neither answer does anything further in
     * this class.
     */
    override fun onConfirm(requestCode: Int, data: Any?) {
        if (requestCode == REQUEST_MARKET_RELOAD) {
            return
        }
        super.onConfirm(requestCode, data)
    }

    override fun onRequestFailed(
        requestId: String,
        error: ExceptionWithErrorCode,
        failedCommand: ApiRequest<*>
    ) {
        // Loading is hidden for every failure before the branches run.
        setLoadingVisible(false)
        // Like failures clear the busy key and undo the optimistic toggle, and do not reach the
        // base handler.
        if (TextUtils.equals(likeRequestId, requestId)) {
            likeRequestId = null
            // request failed - toggle state back
            toggleMarketLike()
            return
        } else if (TextUtils.equals(refreshRequestKey, requestId)) {
            // Only API error code 13 on the refresh request shows the warning dialog and skips the
            // base handler; other refresh errors fall through to super.
            if (error.apiErrorCode == 13) {
                val dlg = MessageDialog.newInstanceFull(
                    REQUEST_MARKET_RELOAD,
                    0,
                    TheApp.getContext().getString(R.string.label_warning),
                    TheApp.getContext().getString(R.string.label_market_permissions),
                    TheApp.getContext().getString(R.string.label_yes),
                    true,
                    null,
                    0,
                    TheApp.getContext().getString(R.string.label_no)
                )
                dlg.isCancelable = true
                showDialog(dlg, "market_warning")
                return
            }
        } else if (TextUtils.equals(requestId, addFavoriteRequestId) || TextUtils.equals(
                requestId,
                removeFavoriteRequestId
            )
        ) {
            // Favorite failures restore the flag, hide the progress dialog and still reach the
            // base handler.
            market.is_favorite = !market.is_favorite
            activity?.let { ActivityCompat.invalidateOptionsMenu(it) }
            hideProgressDialog()
        }
        super.onRequestFailed(requestId, error, failedCommand)
    }

    override fun showResult(requestId: String, result: Any?) {
        // A non-null like result is treated as the new like count; a result that is not an Int
        // makes the cast throw.
        if (TextUtils.equals(likeRequestId, requestId)) {
            likeRequestId = null
            if (result != null) {
                setLikesCount((result as Int?)!!)
            }
            return
        } else if (TextUtils.equals(requestId, deleteRequestId)) {
            // After a delete, a local broadcast carries the item and owner ids, and the hosting
            // activity is closed.
            val intent = Intent("com.welvevik.vkfree.MARKET_DELETED")
            intent.putExtra("com.welvevik.vkfree.EXTRA_MARKET_ID", market.id)
            intent.putExtra("com.welvevik.vkfree.EXTRA_OWNER_ID", market.owner_id)
            LocalBroadcastManager.getInstance(TheApp.getContext())
                .sendBroadcast(intent)
            activity?.finish()
            return
        } else if (TextUtils.equals(requestId, addFavoriteRequestId) || TextUtils.equals(
                requestId,
                removeFavoriteRequestId
            )
        ) {
            // The favorite flag was already flipped when the request started, so success only
            // hides the progress dialog.
            hideProgressDialog()
            return
        }
        super.showResult(requestId, result)
    }

    /**
     * Any result that is not VKApiMarketCommentsWithLikes is ignored. With an item, the fragment
     * takes the loaded copy, builds author holders and sets item state and reply visibility.
     * Without an item and with an attached activity, it shows a toast and finishes. Without an
     * activity, it goes on to liked users and comments.
     */
    override fun onCommentsLoaded(result: Any?) {
        if (result is VKApiMarketCommentsWithLikes) {
            if (result.item != null) {
                market = result.item
                val holders: MutableMap<Int, AuthorHolder> =
                    HashMap<Int, AuthorHolder>()
                if (result.owner_user != null) {
                    ownerUser = result.owner_user
                    val holder = AuthorHolder(result.owner_user)
                    holders[holder.id] = holder
                }
                var isGroupAdmin = false
                var isGroupMember = false
                var isAttachAvailable = false
                if (result.owner_group != null) {
                    val holder = AuthorHolder(
                        result.owner_group
                    )
                    isGroupAdmin = result.owner_group.is_admin
                    // Attachments become available only for group admins whose admin_level is
                    // above 1; group membership is set equal to admin status.
                    isAttachAvailable = isGroupAdmin && result.owner_group.admin_level > 1
                    holders[holder.id] = holder
                    ownerCommunity = result.owner_group
                    isGroupMember = isGroupAdmin
                }
                authorHolders = holders
                // The first flag is true when the current user owns the item or isAttachAvailable
                // holds.
                val state = PostItemState(
                    ApiRequests.getInstance().isCurrentUser(market.owner_id) || isAttachAvailable,
                    isGroupAdmin,
                    isGroupMember
                )
                adapter.setItemState(state)
                adapter?.notifyDataSetChanged()
                // Posted to the view's message queue, so visibility and menu invalidation run
                // after the current work finishes; this needs market updated first, because
                // canComment reads it.
                replyView.post(
                    Runnable {
                        replyView.setVisibility(
                            if (canComment()) View.VISIBLE else View.GONE
                        )
                        activity?.let { ActivityCompat.invalidateOptionsMenu(it) }
                    }
                )
            } else {
                val hostActivity: Activity? = activity
                if (hostActivity != null) {
                    Toast.makeText(
                        hostActivity,
                        TheApp.getContext().getString(R.string.label_item_not_found),
                        Toast.LENGTH_SHORT
                    ).show()
                    hostActivity.finish()
                    return
                }
            }
            val likedUsers: VKUsersArray = result.liked_users
            setLikedUsers(likedUsers)
            applyCommentsWithAuthor(result.comments, true, null)
            setLoadingVisible(false)
        }
    }

    override fun bindLikedUsers(headerView: View) {
        // Without a MarketViewHolder in the tag, neither the item nor the avatars are bound.
        val viewHolder = headerView.tag as? MarketViewHolder
        if (viewHolder == null) {
            return
        }
        viewHolder.bind(market)

        // add user pictures
        viewHolder.likedContainerView!!.visibility = View.VISIBLE
        viewHolder.likedContainerView!!.removeAllViews()
        if (likedUsers != null && likedUsers!!.size > 0) {
            // Each avatar is counted as 32 dp of width, and the loop stops once another one would
            // pass the measured width. If sz is 96 px and the width is 300, it adds three avatars
            // (96, 192, then 288 + 96 > 300). A non-empty list always adds at least one, and a
            // container measured at 0 gets exactly one.
            val containerWidth = viewHolder.likedContainerView!!.measuredWidth
            val sz = DisplayUtils.dpToPx(32)
            var offset = 0
            for (userLike in likedUsers!!) {
                val imageView =
                    mInflater.inflate(
                        R.layout.item_liked,
                        viewHolder.likedContainerView,
                        false
                    ) as ImageView
                viewHolder.likedContainerView!!.addView(imageView)
                imageLoader.load(
                    userLike.photo_50,
                    imageView,
                    R.drawable.person_image_empty_small_svg
                )
                offset += sz
                if (offset + sz > containerWidth) {
                    break
                }
            }
        }
    }

    fun setLikedUsers(userLikes: VKUsersArray) {
        likedUsers = userLikes
    }

    /**
     * Toggle market item likes
     */
    @Synchronized
    fun toggleMarketLike() {
        // Inverts user_likes and moves count one step the matching way: liked with 6 becomes not
        // liked with 5. Used to undo the optimistic change from MarketViewHolder.onClick; null
        // likes leave everything unchanged.
        if (market.likes != null) {
            val state = market.likes
            val isLiked = state.user_likes
            state.user_likes = !isLiked
            if (!isLiked) {
                state.count = state.count + 1
            } else {
                state.count = state.count - 1
            }
            adapter?.notifyDataSetChanged()
        }
    }

    @Synchronized
    fun setLikesCount(count: Int) {
        // Takes the count from the server and leaves user_likes as it is; null likes are skipped.
        if (market.likes != null) {
            market.likes.count = count
            adapter.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args: Bundle? = arguments
        // Throws if the arguments or the ARG_MARKET entry are missing, so the fragment must be
        // created through newInstance. The item is read before reloadComments because the request
        // methods read market.
        market = args?.getParcelable<VKApiMarket>(ARG_MARKET)!!
        reloadComments(false)
        setHasOptionsMenu(true)
        // The reply view stays hidden and loading stays visible until onCommentsLoaded settles
        // both.
        replyView.setVisibility(View.GONE)
        setLoadingVisible(true)
    }

    /**
     * Feeds the header's photo pager from a VKPhotoArray; getCount is 0 until setPhotos supplies
     * one.
     */
    class PhotosAdapter : PagerViewAdapter() {
        private var photos: VKPhotoArray? = null
        override fun instantiateItem(position: Int, view: View?, container: ViewGroup): View {
            var imageView: BaseImageView
            // A recycled BaseImageView is reused; otherwise a new one is created with both layout
            // sizes set to -1, which is MATCH_PARENT.
            imageView = if (view is BaseImageView) {
                view
            } else {
                val context: Context = container.getContext()
                val newView = BaseImageView(
                    context
                )
                newView.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
                newView
            }
            if (photos != null) {
                // A position with no photo returns the view without loading anything.
                val photo: VKApiPhoto? = photos!!.getOrNull(position)
                if (photo != null) {
                    // select the best fit image
                    val drawables = photo.src
                    // Passes 'x' when the screen is wider than 480 px and 'q' otherwise; the
                    // result may be null and is handed to the loader as is.
                    val imageUrl: String? = (
                            drawables.getImageUrlByTypeEqualOrLowerThan(
                                if (DisplayUtils.getScreenWidth() > 480) 'x' else 'q'
                            )
                            )
                    ImageLoader.getInstance(container.getContext()).load(
                        imageUrl, imageView,
                        R.drawable.bg_default_image
                    )
                }
            }
            return imageView
        }

        override fun getCount(): Int {
            return if (photos != null) {
                photos!!.size
            } else 0
        }

        fun setPhotos(photos: VKPhotoArray?) {
            this.photos = photos
            notifyDataSetChanged()
        }
    }

    /**
     * Inner class, so outside bind `market` is the fragment's field. The listener is held through
     * a WeakReference and read again on each click, and clicks are dropped once it is gone.
     */
    inner class MarketViewHolder(
        itemView: View, callback: PostListener, private val position: Int
    ) : RecyclerView.ViewHolder(
        itemView
    ),
        View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        private var titleView: EmojiconTextView
        private var priceView: EmojiconTextView
        private var descriptionView: EmojiconTextView
        private var dateView: FontTextView
        private var contactButton: ColoredButton?
        private var viewsView: FontTextView
        private var likesView: FontTextView
        private var repostsView: FontTextView

        private var repostMenu: PopupMenu

        private val photosAdapter = PhotosAdapter()

        private val callback: WeakReference<PostListener?>
        private var likedContainer: LinearLayout?

        val likedContainerView: LinearLayout?
            get() = likedContainer

        fun bind(market: VKApiMarket) {
            photosAdapter.setPhotos(market.photos)
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance())
            descriptionView.setText(VKUtil.unwrapMentions(market.description))
            titleView.setText(market.title)
            priceView.setText(market.price.text)

            // date
            val dateInMills: Long = market.date * 1000L

            dateView.setText(
                ClipboardUtils2.formatDate(dateInMills, TheApp.getTimeBase(dateInMills), 1000L)
                    .toString()
            )
            // views_count is both the plural quantity and the format argument.
            viewsView.setText(
                TheApp.getContext().getResources().getQuantityString(
                    R.plurals.plural_market_views,
                    market.views_count,
                    market.views_count
                )
            )
            likesView.setText(market.likes.count.toString())
            PostViewHolder.setLikeState(market.likes.user_likes, likesView, position)
            repostsView.setText("")
            PostViewHolder.setRepostState(
                false,
                repostsView, position
            )
            // The contact button's enabled state is set twice; the later canContactSeller call
            // decides it.
            contactButton!!.setEnabled(this@MarketDetailsFragment.market.availability == 0)
            likesView.setEnabled(
                this@MarketDetailsFragment.market.availability == 0
            )
            repostsView.setEnabled(
                this@MarketDetailsFragment.market.availability == 0
            )
            contactButton!!.setEnabled(
                canContactSeller()
            )
        }

        override fun onClick(v: View) {
            // Contact and repost clicks are handled before the listener lookup, so they work even
            // if the listener is gone.
            if (v === contactButton) {
                contactSeller()
                return
            } else if (v.getId() == R.id.reposts) {
                repostMenu.show()
                return
            }
            val listener: PostListener? = callback.get()
            if (listener == null) {
                return
            }
            when (v.getId()) {
                R.id.market_description -> {
                    // The tag holds a clicked link and is cleared at once, so a later click
                    // without a link does not reuse it.
                    val link = if (v.getTag() is String) v.getTag() as String else null
                    if (link != null) {
                        if (link.length > 0) {
                            v.setTag(null)
                            // A non-zero result from extractId opens that profile instead of a
                            // link.
                            val errorRes: Int = UserFormatter.extractId(
                                market.description,
                                link
                            )
                            if (errorRes != 0) {
                                listener.onProfileClick(errorRes, null, null)
                                return
                            }
                            var url: String = link
                            if (!url.startsWith("http") && !url.startsWith("#")) {
                                url = "http://$url"
                            }
                            if (!url.startsWith("http") && !url.startsWith("#")) {
                                return
                            }
                            listener.openLink(url, url, false)
                        }
                    }
                }
                R.id.likes -> {
                    // canLike starts the request from the state before this flip, so its
                    // add/delete choice matches the pre-click state; the flip then runs only when
                    // canLike returns true.
                    if (listener.canLike(null)) {
                        market.likes.user_likes =
                            !market.likes.user_likes
                        if (market.likes.user_likes) {
                            market.likes.count =
                                market.likes.count + 1
                        } else {
                            market.likes.count =
                                market.likes.count - 1
                        }
                        likesView.setText(market.likes.count.toString())
                        PostViewHolder.setLikeState(
                            market.likes.user_likes, likesView, position
                        )
                    }
                }
                R.id.liked -> listener.onLikedClick()
            }
        }

        /**
         * Always reports the item as handled, even when the listener is gone.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val listener: PostListener? = callback.get()
            if (listener != null) {
                when (item.getItemId()) {
                    R.id.repost_message -> listener.onRepostMessage(null)
                    R.id.repost_group -> listener.onRepostToGroup(null)
                    R.id.repost_wall -> listener.canRepostToWall(null)
                    R.id.more_copy_link -> ClipboardUtils.copyText(
                        market.toAttachmentString(), null
                    )
                }
            }
            return true
        }

        /**
         * Connects the pager and its circle indicator, finds the views, anchors the repost popup
         * to the reposts view, and makes this holder the listener for the popup and for five
         * views.
         */
        init {
            val pager: ViewPager = itemView.findViewById(R.id.market_photo_pager)
            pager.setAdapter(photosAdapter)
            val circle: CirclePageIndicator =
                itemView.findViewById(R.id.market_photo_pager_indicator)
            circle.setViewPager(pager)
            contactButton = itemView.findViewById(R.id.market_contact_seller)
            descriptionView = itemView.findViewById(R.id.market_description)
            likesView = itemView.findViewById(R.id.likes)
            likedContainer = itemView.findViewById(R.id.liked)
            repostsView = itemView.findViewById(R.id.reposts)
            titleView = itemView.findViewById(R.id.market_title)
            priceView = itemView.findViewById(R.id.market_price)
            dateView = itemView.findViewById(R.id.market_date)
            viewsView = itemView.findViewById(R.id.market_views)
            this.callback = WeakReference(callback)
            repostMenu = android.widget.PopupMenu(itemView.getContext(), repostsView)
            repostMenu!!.getMenuInflater().inflate(
                R.menu.repost_popup, repostMenu!!.getMenu()
            )
            repostMenu!!.setOnMenuItemClickListener(this)
            contactButton!!.setOnClickListener(this)
            descriptionView.setOnClickListener(this)
            likesView.setOnClickListener(this)
            likedContainer!!.setOnClickListener(this)
            repostsView.setOnClickListener(this)
        }
    }

    companion object {
        /**
         * REQUEST_MARKET_RELOAD tags the permissions dialog in onRequestFailed and is caught in
         * onConfirm; newInstance stores the item under ARG_MARKET, which onActivityCreated reads.
         */
        private const val REQUEST_MARKET_RELOAD = 1011
        protected const val ARG_MARKET = "arg.MARKET"

        @JvmStatic
        fun newInstance(market: VKApiMarket): MarketDetailsFragment {
            val fragment = MarketDetailsFragment()
            Logger.log("VideoDetailsFragment newInstance()")
            val args = Bundle()
            args.putParcelable(ARG_MARKET, market)
            fragment.arguments = args
            return fragment
        }
    }

    fun contactSeller() {
        // A community with no market settings, or with a contact_id below 0 such as -1, is
        // messaged directly; a contact_id of 0 or more opens a chat with that contact. Without a
        // community, the message goes to ownerUser. Each path attaches the item.
        if (ownerCommunity != null) {
            if ((if (ownerCommunity!!.market != null) ownerCommunity!!.market!!.contact_id else -1) < 0) {
                // send private message
                startActivity(
                    IntentFactory.writeToGroup(
                        ownerCommunity,
                        VKAttachments(market)
                    )
                )
            } else {
                val contactId = ownerCommunity!!.market!!.contact_id
                startActivity(
                    IntentFactory.chatIntent(
                        contactId,
                        null,
                        null,
                        false,
                        null,
                        null,
                        VKAttachments(market),
                        null,
                        null,
                        null
                    )
                )
            }
        } else {
            startActivity(
                IntentFactory.writeToUser(
                    ownerUser,
                    VKAttachments(market)
                )
            )
        }
    }
}
