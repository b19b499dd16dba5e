/*
 * Shows one wall post as a list header above its comment thread, loading the post and its comments
 * in one request and turning user actions on either into API requests. newInstance packs the post,
 * author map, string id and parent comment into arguments, and onActivityCreated unpacks them. It
 * either binds the passed post at once or, when only a string id was given, hides the reply box
 * and waits for the load. Each async call stores its returned tag in a field, and showResult and
 * onRequestFailed compare the incoming tag against those fields to choose a handler.
 * onCommentsLoaded replaces the post, author map and header item from the response, rebuilds the
 * options menu and, after an edit, broadcasts the updated post.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.newsfeed.PostItemState;
import app.newsfeed.PostViewHolder;
import app.newsfeed.ViewHolderHelper;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiNews;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiPostCommentsWithLikes;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKUsersArray;

import api.ApiRequests;
import api.IntentFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import graphics.IconLoader;
import net.ApiRequest;
import net.NewsParser;
import settings.AppSettings;
import util.AttachmentHelper;
import util.ClipboardUtils;
import util.DisplayUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostDetailsFragment2 extends PostDetailsFragment {

    /**
     * Current post, which stays null until the first load when the fragment was opened with only a
     * string id; most handlers below dereference it and so assume a load has finished.
     */
    private VKApiPost post;
    /**
     * Users drawn as avatars by bindLikedUsers; setLikedUsers replaces the whole array after each
     * load and may store null, which the bind checks for.
     */
    private VKUsersArray likedUsers = new VKUsersArray();
    /**
     * Author map looked up by owner_id (currentAuthor) and by a comment's from_id (newInstance);
     * onCommentsLoaded replaces it with the parsed map.
     */
    private HashMap<Integer, AuthorHolder> profiles;

    /**
     * Item bound into the header; incrementLikes, decrementReposts, setLikesCount and
     * setRepostsCount mutate its post. Loads do not replace it while a parent comment is set.
     */
    private GroupStorage.FeedItem feedItem;

    /**
     * Set when the edit screen returns for this post and consumed by the next onCommentsLoaded, so
     * the edited post is broadcast once.
     */
    private boolean postEditedPending;

    /**
     * Id in "owner_item" form; when it is non-null, the post, profiles and profile arguments are
     * not read.
     */
    private String postId;
    private boolean fromWall;
    private AuthorHolder parentAuthor;
    /**
     * One-shot flag, cleared only once the scroll to the bottom has happened.
     */
    private boolean openCommentsOnLoad;

    /**
     * Tags of pending requests, matched against the tag given to showResult and onRequestFailed;
     * repostRequestTag also blocks a second repost while one is in flight.
     */
    private String deleteRequestTag;
    private String repostRequestTag;
    private String favoriteAddRequestTag;
    private String favoriteRemoveRequestTag;

    public PostDetailsFragment2() {
        super();
        postEditedPending = false;
    }

    /**
     * Everything goes into the argument bundle so it survives re-creation of the fragment.
     * scrollToComments is stored as "arg.to_comments".
     */
    public static PostDetailsFragment2 newInstance(VKApiPost post, HashMap<Integer, AuthorHolder> profiles, String postId,
                                                   boolean scrollToComments, boolean fromWall,
                                                   VKApiComment comment, AuthorHolder parentAuthor) {

        final PostDetailsFragment2 fragment = new PostDetailsFragment2();
        Bundle args = new Bundle();

        Logger.log("PostDetailsFragment newInstance()");

        args.putParcelable("arg.post", post);
        args.putSerializable("arg.profiles", profiles);
        args.putString("arg.post_id", postId);
        args.putBoolean("arg.to_comments", scrollToComments);
        args.putBoolean("arg.from_wall", fromWall);

        args.putParcelable("arg.parent_comment", comment);

        // With no author given, the parent comment's author is looked up by from_id, so it stays
        // null when the map lacks that id.
        if(parentAuthor == null && comment != null && profiles != null) {
            parentAuthor = profiles.get(comment.from_id);
        }

        args.putParcelable("arg.parent_author", parentAuthor);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getTargetUserId(){
        // Returns 0 while no post is loaded.
        return post != null ? post.owner_id : 0;
    }

    @Override
    protected boolean shouldUseSimpleChooser(){
        // True only for a loaded post with a negative owner id; onOpenLink uses this to decide
        // whether to pass an owner id.
        return post != null &&  (post.owner_id < 0);
    }

    @Override
    public boolean onPostLongClicked(VKApiPost post) {
        // Always returns false after showing the action list.
        showPostActions(post);

        return false;
    }

    private int getParentCommentId() {
        // 0 stands for "no parent comment" in the comment-fetch requests.
        return (parentComment != null ? parentComment.id : 0);
    }

    @Override
    public void onPostClicked(VKApiPost post) {
    }

    @Override
    public void onReplyToComment(final VKApiComment comment, final AuthorHolder author) {
        // Builds the reply screen for the whole post, then adds the target comment and its author
        // as extras so the reply is threaded under that comment.
        final Intent intent = IntentFactory.createReplyIntent(post, profiles, true, fromWall);

        intent.putExtra("arg.EXTRA_PARENT_COMMENT", comment);
        intent.putExtra("arg.EXTRA_AUTHOR_HOLDER", (android.os.Parcelable) author);

        startActivity(intent);
    }

    @Override
    protected void copyCommentText(int commentId) {

        // Opens a link screen of type "comment", addressed by the post's owner id and the given
        // comment id; no text is copied here.
        startActivity(IntentFactory.createLinkIntent("comment", post.owner_id, commentId));
    }

    @Override
    public void onCommentLiked(int commentId, VKApiPost post) {
        // do nothing
    }

    @Override
    public void openPostInfo() {
        startActivity(IntentFactory.createLinkIntent("post", post.owner_id, post.id));
    }

    @Override
    protected String sendComment(String text, List<String> attachments) {
        // Attachment ids come from getAttachmentIds(). parentCommentId and replyCommentId place
        // the new comment in the thread.
        return ApiRequests.createComment(post.getSourceId(), post.getPostId(), text, getAttachmentIds(),
                parentCommentId, replyCommentId, null, commandReceiver);
    }

    @Override
    protected String sendCommentPayload(String payload) {
        // Payload-only comment: text and attachments are both sent as null.
        return ApiRequests.createComment(post.getSourceId(), post.getPostId(), null, null,
                parentCommentId, replyCommentId, payload, commandReceiver);
    }

    @Override
    protected String currentSortKey(){
        // Requests the first 30 comments, either for the loaded post under the parent comment, or
        // by ids split from postId. For example, "-5_42" gives owner "-5" and item "42". Returns
        // null when postId has no underscore.
        if(post != null) {
            return ApiRequests.getPostComments(post, 0, 30, getParentCommentId(), commandReceiver);
        }
        else {
            // Segments after the second are ignored, so "1_2_3" yields owner "1" and item "2".
            String[] data = postId.split("_");
            if(data.length < 2) {
                return null;
            }

            String owner = data[0];
            String item = data[1];

            return ApiRequests.getPostCommentsByIds(owner, item, 0, 30, commandReceiver);
        }
    }

    @Override
    public void bindLikedUsers(final View view){

        if (adapter != null) {
            // The holder is the tag attached by onCreateHeaderView, so this view must be that
            // header.
            PostViewHolder holder = (PostViewHolder) view.getTag();
            holder.setListener(this);

            int ownerMode = fromWall ? 4 : 1;
            ViewHolderHelper.bind(mInflater, feedItem, holder, ownerMode, getStatusColor(), getSecondaryColor());

            if (holder.likedLayout != null) {

                // In the header, the comment label and preview are hidden and the liked row is
                // shown instead.
                if(holder.commentsLabel!=null)
                    holder.commentsLabel.setVisibility(View.GONE);

                if(holder.commentsView!=null)
                    holder.commentsView.setVisibility(View.GONE);

                holder.likedLayout.setVisibility(View.VISIBLE);
                // Cleared on every bind so avatars do not pile up across rebinds.
                holder.likedLayout.removeAllViews();

                if (likedUsers != null && likedUsers.size() > 0) {
                    // The fit check runs after each add, so at least one avatar is always added,
                    // even when the layout is not measured yet and width is 0. With width 200 and
                    // photoSize 64: after 3 avatars the total is 192, 192+64 > 200, so it stops at
                    // 3.
                    final int width = holder.likedLayout.getMeasuredWidth();
                    final int photoSize = DisplayUtils.dpToPx(32);
                    int commentsWidth = 0;

                    // add avatars while they fit into the layout width
                    for (final VKApiUser user : likedUsers) {

                        final ImageView photoView = (ImageView) mInflater.inflate(R.layout.item_liked, holder.likedLayout, false);
                        holder.likedLayout.addView(photoView);
                        getImageLoader().displayImage(user.photo_50, photoView, R.drawable.person_image_empty_small_svg);

                        commentsWidth += photoSize;
                        if (commentsWidth + photoSize > width) {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read here, not in the constructor, because they are set by newInstance
        // after construction.
        postId = getArguments().getString("arg.post_id");
        openCommentsOnLoad = getArguments().getBoolean("arg.to_comments");
        parentComment = getArguments().getParcelable("arg.parent_comment");
        parentAuthor = getArguments().getParcelable("arg.parent_author");

        if(parentComment != null) {
            // parentCommentId is what sendComment and sendCommentPayload attach new comments
            // under.
            parentCommentId = parentComment.id;
        }

        if (postId == null) {
            post = getArguments().getParcelable("arg.post");
            profiles = (HashMap<Integer, AuthorHolder>) getArguments().getSerializable("arg.profiles");
            fromWall = getArguments().getBoolean("arg.from_wall");

            // In post mode, the header is bound at once from the passed post, before any load.
            setFeedItem(new GroupStorage.FeedItem(post, profiles, fromWall));

            // Commenting is allowed only when the post permits it. In id mode the box stays hidden
            // until onCommentsLoaded sets it.
            replyView.setVisibility(post.can_post_comment ? View.VISIBLE : View.GONE);
        }
        else {
            fromWall = getArguments().getBoolean("arg.from_wall");

            replyView.setVisibility(View.GONE);
            setLoadingVisible(true);
        }

        // The adapter gets the parent comment before reloadComments starts fetching.
        adapter.setParentComment(parentComment);

        reloadComments(false);
        setDataLoaded(true);
    }

    @Override
    public View onCreateHeaderView(ViewGroup root) {

        int layoutRes = R.layout.list_item_news_details;
        // The dark theme picks its own header layout. The holder set as the tag is what
        // bindLikedUsers later reads.
        if (TheApp.isDarkTheme()) {
            layoutRes = R.layout.list_item_news_details_black;
        }

        headerView = LayoutInflater.from(root.getContext()).inflate(layoutRes, root, false);
        headerView.setTag(new PostViewHolder(headerView, getWindowColor(), getSecondaryColor()));
        return headerView;
    }

    @Override
    protected void editComment(int position){

        // Request code 1001 is not handled in onActivityResult here, so its result goes to the
        // base class.
        startActivityForResult(IntentFactory.createEditCommentIntent(adapter.getItem(position), post), 1001);
    }

    @Override
    public void onBookmarkRemove() {
        showLoading();
        // Optimistic flip before the request; onRequestFailed flips it back if the removal fails.
        post.is_favorite = !post.is_favorite;
        favoriteRemoveRequestTag = ApiRequests.removeFromFavorites(post, commandReceiver);
    }

    @Override
    public void copyLink() {
        if (post != null) {
            // Copies the post's attachment-string form; does nothing before the post is loaded.
            ClipboardUtils.copyText(post.toAttachmentString(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the post editor started from onOptionsItemSelected. Only a result for
        // this post's id triggers the reload and the pending broadcast; everything else goes to
        // the base class.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

            int postId = data.getIntExtra("id", 0);
            if (postId == post.getId()) {
                postEditedPending = true;
                reloadComments(true);
            }
        }
         else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onOpenLink(int type, String url, String title) {
        final AuthorHolder author = currentAuthor();
        // An owner id is passed only for a negative-owner post whose current author is an admin;
        // otherwise it is 0.
        int ownerId = shouldUseSimpleChooser() && author != null && author.isAdmin ? getTargetUserId() : 0;

        Intent intent = IntentFactory.createOpenLinkIntent(type, url, title, ownerId);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onPostBound(VKApiPost post){
    }

    @Override
    public void onPostEdited(VKApiPost post, HashMap<Integer, AuthorHolder> profiles, boolean fromWall){

        // A new details screen opens only when the edited post is a different one from the post
        // shown here.
        if(!TextUtils.equals(this.post.getStringId(), post.getStringId())){
            startActivity(IntentFactory.createPostDetailsIntent(post, profiles, fromWall));
        }
    }

    @Override
    protected void unlikeComment(int commentId) {
        // Like and unlike share likeRequestKey, so only the latest of the two is tracked.
        likeRequestKey = ApiRequests.unlike("comment", post.owner_id, commentId, commandReceiver);
    }

    @Override
    protected void likeComment(int commentId) {
        likeRequestKey = ApiRequests.like("comment", post.owner_id, commentId, null, commandReceiver);
    }

    @Override
    public void setupMenu(Menu menu, MenuInflater inflater) {
        // Before the post loads, only the base class's menu items appear; the menu is rebuilt from
        // onCommentsLoaded.
        if (post != null) {
            inflater.inflate(R.menu.post_details, menu);

            final MenuItem attach = menu.findItem(R.id.id_attach);
            if (attach != null) {
                attach.setIcon(IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_post_attach_svg));
            }

            if (parentComment != null) {
                menu.findItem(R.id.id_view_parent_post).setVisible(true);
            }

            if (!post.can_post_comment) {
                menu.findItem(R.id.id_attach).setVisible(false);
            }

            // Delete and report are mutually exclusive, chosen by can_delete.
            if (post.can_delete) {
                menu.findItem(R.id.more_report).setVisible(false);
            } else {
                menu.findItem(R.id.more_delete).setVisible(false);
            }

            if (!post.can_edit) {
                menu.findItem(R.id.more_edit).setVisible(false);
            }

            // The bookmark items follow is_favorite, which onBookmarkAdd and onBookmarkRemove flip
            // before sending, so a rebuilt menu shows the expected state.
            menu.findItem(R.id.more_bookmark_add).setVisible(!post.is_favorite);
            menu.findItem(R.id.more_bookmark_remove).setVisible(post.is_favorite);
        }
        super.setupMenu(menu, inflater);
    }

    @Override
    protected boolean hasAvatarMenu(){
        // Only for negative-owner posts whose author entry is an admin above level 1. Editing in
        // onCommentsLoaded needs only level 1 or higher.
        if(post != null && post.owner_id < 0) {
            final AuthorHolder holder = currentAuthor();

            return holder != null && holder.isAdmin && holder.adminLevel > 1;
        }

        return false;
    }

    @Override
    protected AuthorHolder currentAuthor() {
        if(profiles != null && post != null) {
            return profiles.get(post.owner_id);
        }

        return null;
    }

    @Override
    public boolean repostPost(VKApiPost post) {
        // Returns false while a repost is pending; showResult or onRequestFailed clears the tag.
        if (repostRequestTag == null) {
            repostRequestTag = AttachmentHelper.repost(post, commandReceiver);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.id_view_parent_post: {
                startActivity(IntentFactory.createPostInfoIntent(post.getStringId()));
                return true;
            }

            case R.id.more_edit: {
                // Request code 0 is what onActivityResult matches to detect an edit of this post.
                startActivityForResult(IntentFactory.createEditPostIntent(this.post, null), 0);
                return true;
            }

            case R.id.more_report: {
                showDialog(AttachmentHelper.reportDialog(post, 1006), "report_dialog");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextCopied(String sourceId) {
        // Expects "owner_post", e.g. "-7_15" sends deletePost(-7, 15). A missing underscore or
        // non-numeric part throws before loading is shown. Success is handled in showResult, which
        // closes the screen.
        String[] ids = sourceId.split("_");
        int ownerId = Integer.parseInt(ids[0]);
        int postId = Integer.parseInt(ids[1]);

        showLoading();
        deleteRequestTag = ApiRequests.deletePost(ownerId, postId, commandReceiver);
    }

    @Override
    protected void deleteComment(int commentId) {
        // The tag goes into refreshRequestKey, so completion is handled through the base class's
        // key matching.
        refreshRequestKey = ApiRequests.deleteComment(post.owner_id, commentId, commandReceiver);
    }

    @Override
    public void onAttachmentClicked(VKApiPost post, VKAttachments.VKDrawableAttachment attachment) {
        AttachmentHelper.openAttachment(this, post, attachment);
    }

    @Override
    public void onCommentClicked(int commentId, VKApiPost post) {
    }

    @Override
    public void onRequestFailed(String requestUID, ExceptionWithErrorCode errorCode, ApiRequest<?> request) {
        // The loading indicator is hidden on every failure, whichever request it was.
        setLoadingVisible(false);

        // A failed repost clears the tag so another can be sent, calls incrementLikes, and returns
        // without the base handler.
        if (TextUtils.equals(repostRequestTag, requestUID)) {
            repostRequestTag = null;
            incrementLikes();
            return;
        }

        // A failed repost-count request lowers the repost count by one and also skips the base
        // handler.
        if (TextUtils.equals(repostCountRequestKey, requestUID)) {
            repostCountRequestKey = null;
            decrementReposts();
            return;
        }

        // A failed bookmark change undoes the optimistic flip, then falls through to the base
        // handler.
        if (StringUtils.areEqual(favoriteAddRequestTag, requestUID) || StringUtils.areEqual(favoriteRemoveRequestTag, requestUID)) {
            hideProgressDialog();
            post.is_favorite = !post.is_favorite;
        }

        super.onRequestFailed(requestUID, errorCode, request);
    }

    @Override
    public void onBookmarkAdd() {
        showLoading();
        // Same optimistic flip as onBookmarkRemove; both invert is_favorite rather than set it.
        post.is_favorite = !post.is_favorite;
        favoriteAddRequestTag = ApiRequests.addToFavorites(post, commandReceiver);
    }

    /**
     * Toggles user_likes and moves the count by one in the matching direction: a liked post with
     * 10 likes becomes unliked with 9. Synchronized on the fragment, together with the other
     * counter setters.
     */
    public synchronized void incrementLikes() {
        if (feedItem != null && feedItem.post != null) {
            final VKApiPost post = feedItem.post;
            final boolean isLiked = post.user_likes;
            post.user_likes = !isLiked;
            if (!isLiked) {
                post.likes_count++;
            } else {
                post.likes_count--;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onPostShared(VKApiPost post) {
        repostWithComment(post);
        return true;
    }

    /**
     * Clears user_reposted and lowers the count by one whatever the previous state.
     */
    public synchronized void decrementReposts() {
        if (feedItem != null && feedItem.post != null) {
            final VKApiPost post = feedItem.post;
            post.user_reposted = false;
            post.reposts_count--;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCommentReplied(int commentId, VKApiPost post) {
    }

    @Override
    public boolean hasPendingFeedItem(){
        // True only when a header item exists and this screen is not showing a single comment's
        // thread.
        return feedItem != null && parentComment == null;
    }

    @Override
    protected String currentSortOrder(){

        // Needs a loaded post.
        return this.post.getStringId();
    }

    @Override
    protected void onCommentsLoaded(final Object result) {

        // A null result skips straight to hiding the loading indicator and the scroll check.
        final VKApiPostCommentsWithLikes data = (VKApiPostCommentsWithLikes) result;

        if (data != null) {
            final VKApiCommentsExtended items = data.comments;
            final VKApiNews news = data.item;

            if(news != null) {
                // Only the first parsed feed item is used.
                final ArrayList<GroupStorage.FeedItem> result0 = NewsParser.parse(news, fromWall);

                if (result0 != null && result0.size() > 0) {
                    final GroupStorage.FeedItem post0 = result0.get(0);
                    // adInfo is carried over from the previous post object onto the newly parsed
                    // one before the field is replaced.
                    if (post != null) {
                        post0.post.adInfo = post.adInfo;
                    }

                    post = post0.post;

                    PostItemState state = new PostItemState();
                    state.setCanDelete(post.can_delete);

                    if (post.owner_id < 0) {
                        // This lookup still uses the previous author map, since profiles is
                        // replaced only further down.
                        final AuthorHolder holder = currentAuthor();

                        if (holder != null) {
                            state.setCanEdit(holder.isAdmin && holder.adminLevel >= 1);
                            // The subscription flag follows isAdmin alone, while edit rights also
                            // need adminLevel of 1 or more.
                            state.setSubscription(holder.isAdmin);
                        }
                    }

                    // can_delete forces edit on, so an author at admin level 0 can still edit a
                    // post they can delete.
                    if (post.can_delete) {
                        state.setCanEdit(true);
                    }

                    adapter.setItemState(state);
                    profiles = post0.profiles;

                    // In a comment thread the header keeps its original item.
                    if (parentComment == null) {
                        setFeedItem(post0);
                    }

                    final FragmentActivity activity = getActivity();
                    if(activity != null) {
                        // The menu is rebuilt because setupMenu reads the post's flags, which may
                        // have changed.
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }

                    if (postEditedPending) {
                        postEditedPending = false;

                        final Intent intent = new Intent("com.welvevik.vkfree.POST_EDITED");
                        intent.putExtra("com.welvevik.vkfree.EXTRA_POST", post);
                        intent.putExtra("com.welvevik.vkfree.EXTRA_PROFILES", profiles);

                        LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
                    }
                }

                if (post != null) {
                    // Posted to the view's queue; the runnable reads the post field when it runs,
                    // not when it is queued.
                    replyView.post(new Runnable() {
                        @Override
                        public void run() {
                            replyView.setVisibility(post.can_post_comment ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                // With no post after the load, the screen shows a toast and closes; return skips
                // applying comments. Without an activity, it falls through.
                if (post == null) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(
                                activity,
                                TheApp.getContext().getString(R.string.label_post_not_found),
                                Toast.LENGTH_SHORT)
                             .show();

                        activity.finish();
                        return;
                    }
                }
            }

            final VKUsersArray users = data.liked_users;
            // Liked users are stored before the comments are applied, so the next header bind sees
            // them.
            setLikedUsers(users);

            applyCommentsWithAuthor(items, true, parentAuthor);
        }

        setLoadingVisible(false);

        // The scroll happens only when the comment order setting is "desc"; otherwise the flag
        // stays set for later loads.
        if (openCommentsOnLoad && TextUtils.equals(AppSettings.getCommentsSortOrder(), "desc")) {
            scrollToBottom();
            openCommentsOnLoad = false;
        }
    }

    @Override
    public void showResult(String requestTag, Object responce) {

        if (TextUtils.equals(repostRequestTag, requestTag)) {
            repostRequestTag = null;
            if (responce != null) {
                // The repost request's result is an Integer that sets the like count; a null
                // result leaves the count unchanged.
                int likesCount = (Integer) responce;
                setLikesCount(likesCount);
            }
        }
        else if (TextUtils.equals(repostCountRequestKey, requestTag)) {
            repostCountRequestKey = null;
            if (responce != null) {
                int repostsCount = (Integer) responce;
                setRepostsCount(repostsCount);
            }
        }
        else if (TextUtils.equals(requestTag, deleteRequestTag)) {
            // A delete broadcast carries the post and source ids so other screens can drop the
            // post; then this screen closes.
            final Intent intent = new Intent("com.welvevik.vkfree.POST_DELETED");
            intent.putExtra("com.welvevik.vkfree.EXTRA_POST_ID", post.getPostId());
            intent.putExtra("com.welvevik.vkfree.EXTRA_OWNER_ID", post.getSourceId());

            LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
            final Activity activity = getActivity();

            if (activity != null) {
                activity.finish();
            }
        }
        else if (StringUtils.areEqual(favoriteAddRequestTag, requestTag) || StringUtils.areEqual(favoriteRemoveRequestTag, requestTag)) {
            // On bookmark success only the dialog is hidden, because is_favorite was already
            // flipped before sending.
            hideProgressDialog();
        }
        else {
            super.showResult(requestTag, responce);
        }
    }

    @Override
    protected String commentRequestKeyFor(int offset){
        // Later pages fetch 100 comments from the given offset; the first page, from
        // currentSortKey, has 30.
        return ApiRequests.getComments(post, offset, 100, getParentCommentId(), commandReceiver);
    }

    public void setLikedUsers(final VKUsersArray likedUsers) {
        this.likedUsers = likedUsers;
    }

    public void setFeedItem(GroupStorage.FeedItem item) {
        feedItem = item;

        // Notifying the adapter makes the header rebind with the new item.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public synchronized void setLikesCount(int count) {
        if (feedItem != null && feedItem.post != null) {
            // Overwrites the count with the server value rather than adjusting it.
            feedItem.post.likes_count = count;

            adapter.notifyDataSetChanged();
        }
    }

    public synchronized void setRepostsCount(int count) {
        if (feedItem != null && feedItem.post != null) {
            feedItem.post.reposts_count = count;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean openPostComments(VKApiPost post) {
        // Always returns true after opening the separate comments screen.
        startActivity(IntentFactory.createPostCommentsIntent(post));

        return true;
    }
}
