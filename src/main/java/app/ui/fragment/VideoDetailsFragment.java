/*
 * Shows one video as a post-style header, together with its likes and its comments. The video
 * arrives in the arguments and is read in onActivityCreated. A request for comments with likes
 * returns a response that onCommentsLoaded wraps into a synthetic FeedItem whose post carries the
 * video as an attachment. The response also sets the author, the item state, the liked users and
 * the visibility of the reply box. Like, delete and bookmark requests are tracked by the keys they
 * return. showResult and onRequestFailed match incoming keys against those fields to finish or
 * roll back each action. Bookmark toggles flip is_favorite before the request completes and flip
 * it back on failure.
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

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKApiVideoCommentsWithLikes;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.HashMap;
import java.util.List;

import app.newsfeed.PostItemState;
import app.newsfeed.PostViewHolder;
import app.newsfeed.ViewHolderHelper;
import api.ApiRequests;
import api.IntentFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import graphics.IconLoader;
import net.ApiRequest;
import util.ClipboardUtils;
import util.DisplayUtils;
import util.Logger;

public class VideoDetailsFragment extends PostDetailsFragment {

    /**
     * Synthetic feed item built from the loaded video; the header binds from it, and like updates
     * change its post.
     */
    private GroupStorage.FeedItem itemData;
    /**
     * Set only from the owning group in onCommentsLoaded, so it stays null for videos owned by a
     * user.
     */
    private AuthorHolder author;
    /**
     * Starts as the argument video and is replaced by the server copy once comments load.
     */
    private VKApiVideo video2;

    /**
     * Non-null while a like or unlike is in flight, which blocks further likes in canLike.
     */
    private String pendingLikeRequest;
    private String deleteRequest;
    private String addFavoriteRequest;
    private String removeFavoriteRequest;

    /**
     * Starts empty so bindLikedUsers works before any response arrives.
     */
    private VKUsersArray likedUsers = new VKUsersArray();

    public static VideoDetailsFragment newInstance(VKApiVideo video) {
        VideoDetailsFragment f = new VideoDetailsFragment();
        Bundle bundle = new Bundle();
        Logger.debug("VideoDetailsFragment newInstance()");
        // Read back under the same key in onActivityCreated.
        bundle.putParcelable("arg.VIDEO", video);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected int getTargetUserId() {
        // Returns 0 when no video is set.
        if (video2 != null) {
            return video2.owner_id;
        }

        return 0;
    }

    @Override
    protected String currentSortKey() {
        // Starts the request that loads the video, its first 30 comments and its likes, and
        // returns the request key.
        return ApiRequests.getVideoCommentsWithLikes(video2, video2.owner_id, 0, 30, commandReceiver);
    }

    @Override
    protected String currentSortOrder() {
        return video2.getStringId();
    }

    //region View Items

    @Override
    public View onCreateHeaderView(ViewGroup parent) {
        // The PostViewHolder is stored as the view tag so that bindLikedUsers can fetch it back
        // from the item view.
        headerView = LayoutInflater.from(parent.getContext()).inflate(TheApp.isDarkTheme() ? R.layout.list_item_news_details_black : R.layout.list_item_news_details, parent, false);
        headerView.setTag(new PostViewHolder(headerView, getWindowColor(), getSecondaryColor()));

        return headerView;
    }

    @Override
    public void bindLikedUsers(View itemView) {
        PostViewHolder holder = (PostViewHolder) itemView.getTag();
        holder.setListener(this);

        // Binds the header from itemData and then hides the comment label and list, since comments
        // show as separate rows.
        ViewHolderHelper.bind(mInflater, itemData, holder, 5, getStatusColor(), getSecondaryColor());
        if (holder.commentsLabel != null) {
            holder.commentsLabel.setVisibility(View.GONE);
        }
        if (holder.commentsView != null) {
            holder.commentsView.setVisibility(View.GONE);
        }

        holder.likedLayout.setVisibility(View.VISIBLE);
        holder.likedLayout.removeAllViews();
        if (likedUsers != null && likedUsers.size() > 0) {
            // This is the measured width, so it is 0 before layout has run; then exactly one
            // avatar is added before the loop stops.
            int maxWidth = holder.likedLayout.getMeasuredWidth();
            int w = DisplayUtils.dpToPx(32);
            int lastWidth = 0;
            // add avatars while the next one still fits into the row
            for (VKApiUser user : likedUsers) {
                ImageView iv = (ImageView) mInflater.inflate(R.layout.item_liked, holder.likedLayout, false);
                holder.likedLayout.addView(iv);
                getImageLoader().displayImage(user.photo_50, iv, R.drawable.person_image_empty_small_svg);
                lastWidth += w;
                // The check comes after adding, so a row of 100px with 32px avatars takes three:
                // 32+32 fits, 64+32 fits, and 96+32 exceeds 100.
                if (lastWidth + w > maxWidth) {
                    break;
                }
            }
        }
    }

    //endregion

    //region Menu items

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_details, menu);

        MenuItem attach = menu.findItem(R.id.id_attach);
        if (attach != null) {
            attach.setIcon(IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_post_attach_svg));
        }

        // Attach and delete are offered only while the reply box is shown, and delete only for the
        // user's own post.
        if (replyView.getVisibility() == View.VISIBLE) {
            menu.findItem(R.id.id_attach).setVisible(true);
            menu.findItem(R.id.more_delete).setVisible(adapter.isOwnPost());
        } else {
            menu.findItem(R.id.id_attach).setVisible(false);
            menu.findItem(R.id.more_delete).setVisible(false);
        }

        menu.findItem(R.id.more_edit).setVisible(false);
        menu.findItem(R.id.more_report).setVisible(!adapter.isOwnPost());

        // Exactly one bookmark action is visible, chosen from the current is_favorite value.
        menu.findItem(R.id.more_bookmark_add).setVisible(!video2.is_favorite);
        menu.findItem(R.id.more_bookmark_remove).setVisible(video2.is_favorite);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onTextCopied(String text) {
        // Expects text in the form "owner_id_id", for example "-5_77" gives owner -5 and id 77,
        // and starts deleting that video. Text without an underscore or with non-numeric parts
        // throws here.
        String[] ids = text.split("_");
        int owner_id = Integer.parseInt(ids[0]);
        final int id = Integer.parseInt(ids[1]);
        showLoading();
        deleteRequest = ApiRequests.deleteVideo(owner_id, id, author != null ? author.id : 0, commandReceiver);
    }

    @Override
    public void onBookmarkAdd() {
        showLoading();
        // The flag is flipped before the request completes; onRequestFailed flips it back.
        video2.is_favorite = !video2.is_favorite;
        addFavoriteRequest = ApiRequests.addVideoBookmark(video2.owner_id, video2.id, video2.access_key, commandReceiver);
    }

    @Override
    public void onBookmarkRemove() {
        showLoading();
        video2.is_favorite = !video2.is_favorite;
        removeFavoriteRequest = ApiRequests.removeVideoBookmark(video2.owner_id, video2.id, commandReceiver);
    }

    //endregion

    @Override
    public void onRequestFailed(String requestKey, ExceptionWithErrorCode e, ApiRequest<?> request) {
        setLoadingVisible(false);
        // A failed like only clears the pending key and flips the like state, then returns early
        // without calling the base handler.
        if (TextUtils.equals(pendingLikeRequest, requestKey)) {
            pendingLikeRequest = null;
            updateLikeState();
            return;
        }
        if (TextUtils.equals(addFavoriteRequest, requestKey) || TextUtils.equals(removeFavoriteRequest, requestKey)) {
            hideProgressDialog();
            // Undoes the optimistic flip from onBookmarkAdd or onBookmarkRemove, and rebuilds the
            // menu so the bookmark items match again.
            video2.is_favorite = !video2.is_favorite;
            final FragmentActivity a = getActivity();
            if (a != null) {
                ActivityCompat.invalidateOptionsMenu(a);
            }
        }
        super.onRequestFailed(requestKey, e, request);
    }

    public void setItemData(final GroupStorage.FeedItem itemData) {
        this.itemData = itemData;

        // The adapter may not exist yet when data arrives early.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setLikedUsers(VKUsersArray users) {
        likedUsers = users;
    }

    public synchronized void updateLikeState() {
        if (itemData != null && itemData.post != null) {
            // Flips the like flag and moves the count by one in the matching direction, for
            // example liked with 10 becomes not liked with 9.
            boolean liked = itemData.post.user_likes;
            itemData.post.user_likes = !liked;
            if (!liked) {
                itemData.post.likes_count += 1;
            } else {
                itemData.post.likes_count -= 1;
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public synchronized void setLikesCount(int count) {
        if (itemData != null && itemData.post != null) {
            // Replaces the count with the exact value the like request returned.
            itemData.post.likes_count = count;

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPostBound(VKApiPost post) {
    }

    @Override
    public void onLikedClick() {
        startActivity(IntentFactory.createLikesIntent("video", video2.owner_id, video2.id));
    }

    @Override
    public void copyLink() {
        if (video2 != null) {
            ClipboardUtils.copyText(video2.toAttachmentString(), video2.title);
        }
    }

    @Override
    public boolean canLike(VKApiPost post) {
        // Allows a single like request at a time: it returns false while one is pending, otherwise
        // it adds or removes the like depending on the current flag.
        if (pendingLikeRequest == null) {
            if (!post.user_likes) {
                pendingLikeRequest = ApiRequests.addLike("video", post.getSourceId(), post.getId(), null, commandReceiver);
            } else {
                pendingLikeRequest = ApiRequests.deleteLike("video", post.getSourceId(), post.getId(), commandReceiver);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPostClicked(VKApiPost post) {
    }

    @Override
    public void onReplyToComment(VKApiComment comment, AuthorHolder authorHolder) {
        Intent i = IntentFactory.createVideoCommentIntent(video2);
        // The parent comment is sent with the intent so the comment screen can reply to it.
        i.putExtra("arg.EXTRA_PARENT_COMMENT", comment);

        startActivity(i);
    }

    @Override
    protected void unlikeComment(int id) {
        likeRequestKey = ApiRequests.deleteLike("video_comment", video2.owner_id, id, commandReceiver);
    }

    @Override
    protected void likeComment(int id) {
        likeRequestKey = ApiRequests.addLike("video_comment", video2.owner_id, id, null, commandReceiver);
    }

    @Override
    protected void deleteComment(int commentId) {
        refreshRequestKey = ApiRequests.deleteVideoComment(video2.owner_id, commentId, commandReceiver);
    }

    @Override
    protected void editComment(int id) {
        // The id is passed to adapter.getItem, so it is used as an adapter position; the result
        // comes back under request code 1001.
        startActivityForResult(IntentFactory.createEditCommentIntent(adapter.getItem(id), video2), 1001);
    }

    @Override
    protected boolean shouldUseSimpleChooser() {
        // Negative owner ids are how the API marks community-owned content.
        return video2 != null && video2.owner_id < 0;
    }

    @Override
    protected String commentRequestKeyFor(int offset) {
        // Comments are fetched in pages of 100 starting at the given offset.
        return ApiRequests.getVideoComments(video2, video2.owner_id, offset, 100, commandReceiver);
    }

    @Override
    public boolean hasPendingFeedItem() {
        return itemData != null;
    }

    @Override
    protected AuthorHolder currentAuthor() {
        return author;
    }

    @Override
    protected boolean hasAvatarMenu() {
        // Requires a group author with admin level above 1.
        return author != null && author.isAdmin && author.adminLevel > 1;
    }

    @Override
    protected void copyCommentText(int commentId) {
        // Opens the list of users who liked the given comment.
        startActivity(IntentFactory.createLikesIntent("video_comment", video2.owner_id, commentId));
    }

    @Override
    protected void onCommentsLoaded(Object data) {
        // A null response is ignored, which leaves the loading indicator as it was.
        if (data == null) {
            return;
        }

        VKApiVideoCommentsWithLikes videoComments = (VKApiVideoCommentsWithLikes) data;
        VKApiCommentsExtended comments = videoComments.comments;
        // A response without the video shows a not-found message and closes the screen, but only
        // when an activity is attached.
        if (videoComments.item == null) {
            final Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, TheApp.getContext().getString(R.string.label_item_not_found), Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
        } else {
            video2 = videoComments.item;

            GroupStorage.FeedItem data2 = new GroupStorage.FeedItem();
            data2.profiles = new HashMap<>();

            AuthorHolder authorH;
            boolean currentUserIsOwner = false;
            boolean currentGroupIsOwner = false;
            // A user owner only adds a profile entry; author and the owner flags are set only by a
            // group owner.
            if (videoComments.owner_user != null) {
                authorH = new AuthorHolder(videoComments.owner_user);
                data2.profiles.put(authorH.id, authorH);
            }
            if (videoComments.owner_group != null) {
                authorH = new AuthorHolder(videoComments.owner_group);
                author = authorH;
                currentGroupIsOwner = authorH.isAdmin && authorH.adminLevel > 1;
                currentUserIsOwner = authorH.isAdmin;
                data2.profiles.put(authorH.id, authorH);
            }

            VKApiVideo item = videoComments.item;

            VKApiPost p = new VKApiPost();
            p.text = item.description;
            // Uses user_id when it is positive and not 100, otherwise owner_id, so user_id 0 falls
            // back to the owner.
            p.owner_id = item.user_id > 0 && item.user_id != 100 ? item.user_id : item.owner_id;
            p.id = item.id;
            p.date = item.date;
            p.likes_count = item.likes;
            p.user_likes = item.user_likes;
            // Commenting is allowed when the video permits it or when the current user owns it.
            p.can_post_comment = video2.can_comment || ApiRequests.getInstance().isCurrentUser(video2.owner_id);

            p.attachments.add(item);
            data2.post = p;

            // The first flag is set for the user's own video or a group with admin level above 1;
            // the other two both come from group admin status.
            PostItemState meta = new PostItemState(
                    ApiRequests.getInstance().isCurrentUser(item.owner_id) || currentGroupIsOwner,
                    currentUserIsOwner,
                    currentUserIsOwner);

            adapter.setItemState(meta);

            setItemData(data2);

            // Posted to the view queue, so the reply box visibility and the menu rebuild happen
            // after the current pass, and the menu then reads the new visibility.
            replyView.post(new Runnable() {
                @Override
                public void run() {
                    replyView.setVisibility(p.can_post_comment ? View.VISIBLE : View.GONE);

                    final FragmentActivity a = getActivity();
                    if (a != null) {
                        ActivityCompat.invalidateOptionsMenu(a);
                    }
                }
            });
        }

        // These run for both branches, including after a not-found response with no attached
        // activity.
        setLikedUsers(videoComments.liked_users);
        applyCommentsWithAuthor(comments, true, null);
        setLoadingVisible(false);
    }

    @Override
    protected String sendComment(String text, List<String> attachments) {
        // Sends text with attachments; sendCommentPayload instead puts its text in the final
        // argument and sends no text or attachments.
        return ApiRequests.createVideoComment(video2.id, video2.owner_id, text, attachments, fromGroup, replyCommentId, null, commandReceiver);
    }

    @Override
    protected String sendCommentPayload(String text) {
        return ApiRequests.createVideoComment(video2.id, video2.owner_id, null, null, fromGroup, replyCommentId, text, commandReceiver);
    }

    @Override
    public void showResult(String requestKey, final Object result) {
        if (TextUtils.equals(pendingLikeRequest, requestKey)) {
            //like processed
            pendingLikeRequest = null;
            if (result != null) {
                // A like result is the new likes count, and it replaces the local count.
                int num = (Integer) result;
                setLikesCount(num);
            }
        } else if (TextUtils.equals(requestKey, deleteRequest)) {
            // Announces the deletion with the video and owner ids through a local broadcast, then
            // closes the screen.
            Intent intent = new Intent("com.example.vkfree.VIDEO_DELETED");
            intent.putExtra("com.example.vkfree.EXTRA_VIDEO_ID", video2.id);
            intent.putExtra("com.example.vkfree.EXTRA_OWNER_ID", video2.owner_id);

            LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);

            Activity a = getActivity();
            if (a != null) {
                a.finish();
            }
        } else if (TextUtils.equals(addFavoriteRequest, requestKey) || TextUtils.equals(removeFavoriteRequest, requestKey)) {
            // Bookmark success only hides the dialog, since the flag was already flipped.
            hideProgressDialog();
        } else {
            super.showResult(requestKey, result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run before the menu or any request uses video2.
        video2 = (VKApiVideo) getArguments().getParcelable("arg.VIDEO");
        setRefreshEnabled(false);
        setHasOptionsMenu(true);
        // The reply box stays hidden until onCommentsLoaded decides whether commenting is allowed.
        replyView.setVisibility(View.GONE);
        setLoadingVisible(true);
    }

}
