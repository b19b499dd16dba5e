/*
 * Shows one photo as a post header above its comment list and handles likes, comments and deletion
 * of that photo. The photo comes from the arguments, and onActivityCreated starts loading its
 * comments. onCommentsLoaded turns the reply into a cached feed item whose synthetic post wraps
 * the photo, sets the author and item state, and then applies the comments. Like and delete
 * requests are tracked by the keys that the request calls return, so showResult and
 * onRequestFailed match replies against them before passing any others to the parent class. The
 * cached item is shared by the header binding and the like counters.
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

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoCommentsWithLikes;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.HashMap;
import java.util.List;

import api.ApiRequests;
import api.IntentFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import graphics.IconLoader;
import net.ApiRequest;
import app.newsfeed.PostItemState;
import app.newsfeed.PostViewHolder;
import app.newsfeed.ViewHolderHelper;
import util.ClipboardUtils;
import util.DisplayUtils;
import util.Logger;

/** Displays a photo with list of comments below. */
public class PhotoDetailsFragment extends PostDetailsFragment {
	private VKApiPhoto photo;
	private AuthorHolder authorHolder;

	/**
	 * Built in onCommentsLoaded; until then hasPendingFeedItem is false and the like updates do
	 * nothing.
	 */
	private GroupStorage.FeedItem cachedItem;

	/**
	 * Starts empty, but setLikedUsers may replace it with null, which bindLikedUsers checks for.
	 */
	private VKUsersArray likedUsers = new VKUsersArray();

	/**
	 * Non-null while a like or unlike on the photo is in flight. canLike refuses new requests
	 * until showResult or onRequestFailed clears it.
	 */
	private String pendingLikeRequest;
	private String pendingDeleteRequest;

	public static PhotoDetailsFragment newInstance(final VKApiPhoto photo) {
		final PhotoDetailsFragment fragment = new PhotoDetailsFragment();
		final Bundle args = new Bundle();
		Logger.log("PhotoDetailsFragment newInstance()");
		args.putParcelable("arg.PHOTO", photo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no photo, the activity is closed and the early return skips the comment load and
		// menu setup.
		photo = getArguments().getParcelable("arg.PHOTO");
		if (photo == null) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			return;
		}

		reloadComments(false);

		setHasOptionsMenu(true);

		// The reply box stays hidden until the loaded photo reports that comments are allowed.
		replyView.setVisibility(View.GONE);

		setLoadingVisible(true);
	}

	@Override
	public View onCreateHeaderView(final ViewGroup parent) {
		headerView = LayoutInflater.from(parent.getContext()).inflate((TheApp.isDarkTheme() ? R.layout.list_item_news_details_black : R.layout.list_item_news_details), parent, false);
		headerView.setTag(new PostViewHolder(headerView, getWindowColor(), getSecondaryColor()));
		return headerView;
	}

	@Override
	public void onPostBound(final VKApiPost post) {
	}

	@Override
	public void onPostClicked(final VKApiPost post) {
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.post_details, menu);

		final MenuItem attachItem = menu.findItem(R.id.id_attach);
		if (attachItem != null) {
			attachItem.setIcon(IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_post_attach_svg));
		}
		// Attach and delete are offered only while the reply box is shown, which onCommentsLoaded
		// sets from can_post_comment before it rebuilds this menu. Delete and report depend on
		// whether the adapter reports the post as its own.
		if (replyView.getVisibility() == View.VISIBLE) {
			menu.findItem(R.id.id_attach).setVisible(true);
			menu.findItem(R.id.more_delete).setVisible(adapter.isOwnPost());
		} else {
			menu.findItem(R.id.id_attach).setVisible(false);
			menu.findItem(R.id.more_delete).setVisible(false);
		}
		menu.findItem(R.id.more_edit).setVisible(false);
		menu.findItem(R.id.more_report).setVisible(!adapter.isOwnPost());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected String sendComment(final String text, final List<String> attacments) {
		return ApiRequests.sendComment(photo.id, photo.owner_id, text, attacments, fromGroup, replyCommentId, null, commandReceiver);
	}

	@Override
	protected String sendCommentPayload(String text) {
		// Uses the same photo id, owner, fromGroup and replyCommentId as sendComment, but passes
		// text in the last text slot with null text and attachments.
		return ApiRequests.sendComment(photo.id, photo.owner_id, null, null, fromGroup, replyCommentId, text, commandReceiver);
	}

	@Override
	protected boolean shouldUseSimpleChooser() {
		// True only for a loaded photo with a negative owner id; a null photo gives false.
		return (photo != null && photo.owner_id < 0);
	}

	@Override
	protected boolean hasAvatarMenu() {
		// Requires an author set from a group owner that is an admin with an admin level above 1.
		return (authorHolder != null && authorHolder.isAdmin && authorHolder.adminLevel > 1);
	}

	@Override
	public boolean hasPendingFeedItem() {
		return cachedItem != null;
	}

	@Override
	public void copyLink() {
		if (photo != null) {
			ClipboardUtils.copyText(photo.toAttachmentString(), null);
		}
	}

	@Override
	protected void copyCommentText(final int position) {
		final Intent intent = IntentFactory.createLikesIntent("photo_comment", photo.owner_id, position);
		startActivity(intent);
	}

	@Override
	protected void likeComment(final int position) {
		// The key goes to likeRequestKey, held by the parent class, rather than
		// pendingLikeRequest, so comment likes never block likes on the photo.
		likeRequestKey = ApiRequests.like("photo_comment", photo.owner_id, position, null, commandReceiver);
	}

	@Override
	protected void deleteComment(final int position) {
		// Stored as refreshRequestKey so that the parent class handles the reply.
		refreshRequestKey = ApiRequests.deleteComment(photo.owner_id, position, commandReceiver);
	}

	@Override
	protected void unlikeComment(final int position) {
		likeRequestKey = ApiRequests.unlike("photo_comment", photo.owner_id, position, commandReceiver);
	}

	@Override
	protected String currentSortKey() {
		// Requests the first 30 comments, while commentRequestKeyFor pages 100 comments per call
		// from the given offset.
		return ApiRequests.loadComments(photo, photo.owner_id, 0, 30, commandReceiver);
	}

	@Override
	protected String currentSortOrder() {
		return photo.getStringId();
	}

	@Override
	protected AuthorHolder currentAuthor() {
		return authorHolder;
	}

	@Override
	protected String commentRequestKeyFor(final int offset) {
		return ApiRequests.loadCommentsPage(photo, photo.owner_id, offset, 100, commandReceiver);
	}

	@Override
	protected int getTargetUserId() {
		// Returns 0 while no photo is set.
		if (photo != null) {
			return photo.owner_id;
		} else {
			return 0;
		}
	}

	@Override
	protected void onCommentsLoaded(final Object obj) {
		// A null reply returns early and leaves the loading indicator shown.
		if (obj == null) {
			return;
		}
		final VKApiPhotoCommentsWithLikes usersWithLikes = (VKApiPhotoCommentsWithLikes) obj;
		final VKApiCommentsExtended comments = usersWithLikes.comments;
		// A reply without an item shows a not-found toast and closes the activity. If the activity
		// is already gone, the steps after this branch still run.
		if (usersWithLikes.item != null) {
			final GroupStorage.FeedItem entry = new GroupStorage.FeedItem();
			entry.profiles = new HashMap<>();

			if (usersWithLikes.owner_user != null) {
				AuthorHolder holder = new AuthorHolder(usersWithLikes.owner_user);
				entry.profiles.put(holder.id, holder);
			}

			boolean isAdmin = false;
			boolean showAvatars = false;

			// authorHolder is set only from a group owner; a user owner goes into the profiles map
			// alone.
			if (usersWithLikes.owner_group != null) {
				authorHolder = new AuthorHolder(usersWithLikes.owner_group);
				isAdmin = authorHolder.isAdmin;
				// Avatars need admin rights with a level above 1; the item state below also
				// enables them when the current user owns the photo.
				showAvatars = isAdmin && authorHolder.adminLevel > 1;
				entry.profiles.put(authorHolder.id, authorHolder);
			}

			final VKApiPhoto photo = usersWithLikes.item;
			final VKApiPost p = new VKApiPost();
			p.text = photo.text;
			// Credits the post to user_id when it is positive and not 100, otherwise to owner_id.
			// For example, user_id 5 with owner_id -20 gives 5, while user_id 0 or 100 gives -20.
			p.owner_id = (photo.user_id > 0 && photo.user_id != 100) ? photo.user_id : photo.owner_id;
			p.id = photo.id;
			p.date = photo.date;
			p.likes_count = photo.likes;
			p.user_likes = photo.user_likes;
			p.can_post_comment = photo.can_comment;
			p.attachments.add(photo);

			entry.post = p;

			adapter.setItemState(new PostItemState(ApiRequests.getInstance().isCurrentUser(photo.owner_id) || showAvatars, isAdmin, isAdmin));
			setCachedItem(entry);

			// Posted to the reply view's queue, so the visibility change and menu rebuild run on
			// the UI thread after this pass. onCreateOptionsMenu then reads the new visibility.
			replyView.post(new Runnable() {
				@Override
				public void run() {
					replyView.setVisibility(p.can_post_comment ? View.VISIBLE : View.GONE);
					final FragmentActivity activity = getActivity();
					if (activity != null)
						androidx.core.app.ActivityCompat.invalidateOptionsMenu(activity);
				}
			});
		} else {
			final Activity activity = getActivity();
			if (activity != null) {
				Toast.makeText(activity, TheApp.getContext().getString(R.string.label_item_not_found), Toast.LENGTH_SHORT).show();
				activity.finish();
				return;
			}
		}
		// Liked users and comments are applied after the cached item is set, so the header binding
		// sees both.
		setLikedUsers(usersWithLikes.liked_users);

		applyCommentsWithAuthor(comments, true, null);

		setLoadingVisible(false);
	}

	@Override
	public boolean canLike(final VKApiPost post) {
		// A second tap while a request is pending returns false and sends nothing.
		if (pendingLikeRequest != null) {
			return false;
		}
		// Sends a like or an unlike based on the post's current flag; only the like passes the
		// photo's access key.
		if (!post.user_likes) {
			pendingLikeRequest = ApiRequests.like("photo", post.getSourceId(), post.getId(), photo.access_key, commandReceiver);
		} else {
			pendingLikeRequest = ApiRequests.unlike("photo", post.getSourceId(), post.getId(), commandReceiver);
		}
		return true;
	}

	@Override
	public void onLikedClick() {
		Intent intent = IntentFactory.createLikesIntent("photo", photo.owner_id, photo.id);
		startActivity(intent);
	}

	@Override
	public void onReplyToComment(VKApiComment comment, AuthorHolder holder) {
		Intent intent = IntentFactory.createReplyIntent(photo);
		intent.putExtra("arg.EXTRA_PARENT_COMMENT", comment);
		startActivity(intent);
	}

	@Override
	protected void editComment(int position) {
		Intent intent = IntentFactory.createEditIntent(adapter.getItem(position), photo);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onRequestFailed(String requestKey, ExceptionWithErrorCode ex, ApiRequest<?> request) {
		setLoadingVisible(false);
		// A failed photo like clears the pending key and flips the cached like flag and count
		// through updateLikeState. Other failures go to the parent class.
		if (TextUtils.equals(pendingLikeRequest, requestKey)) {
			pendingLikeRequest = null;
			updateLikeState();
		} else {
			super.onRequestFailed(requestKey, ex, request);
		}
	}

	@Override
	public void onTextCopied(String copiedText) {
		// Expects two numbers joined by an underscore: "-20_345" gives owner -20 and photo 345.
		// Text without an underscore, or with non-numeric parts, throws before any request is
		// sent.
		final String[] ids = copiedText.split("_");
		int owner_id = Integer.parseInt(ids[0]);
		int id = Integer.parseInt(ids[1]);
		showLoading();
		pendingDeleteRequest = ApiRequests.deletePhoto(owner_id, id, commandReceiver);
	}

	public void setCachedItem(GroupStorage.FeedItem item) {
		cachedItem = item;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setLikedUsers(VKUsersArray liked_users) {
		likedUsers = liked_users;
	}

	/**
	 * Flips user_likes and moves likes_count one step in the same direction: liked at 10 becomes
	 * unliked at 9, and unliked at 10 becomes liked at 11. It is synchronized with
	 * updateLikesCount on this fragment.
	 */
	public synchronized void updateLikeState() {
		if (cachedItem != null && cachedItem.post != null) {
			boolean liked = cachedItem.post.user_likes;
			cachedItem.post.user_likes = !liked;
			if (!liked)
				cachedItem.post.likes_count++;
			else
				cachedItem.post.likes_count--;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public synchronized void updateLikesCount(int likes_count) {
		if (cachedItem != null && cachedItem.post != null) {
			// Replaces the count with the value returned by a finished like request.
			cachedItem.post.likes_count = likes_count;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showResult(String requestKey, Object result) {
		// A like reply carries the new count as an Integer; a null result keeps the current count.
		if (TextUtils.equals(pendingLikeRequest, requestKey)) {
			pendingLikeRequest = null;
			if (result != null) {
				updateLikesCount((Integer) result);
			}
		} else if (TextUtils.equals(requestKey, pendingDeleteRequest)) {
			// Tells local listeners which photo was deleted, then closes the screen.
			Intent updateIntent = new Intent("com.welvevik.vkfree.PHOTO_DELETED");
			updateIntent.putExtra("com.welvevik.vkfree.EXTRA_PHOTO", photo);
			LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(updateIntent);

			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		} else {
			super.showResult(requestKey, result);
		}
	}

	@Override
	public void bindLikedUsers(View view) {
		PostViewHolder holder = (PostViewHolder) view.getTag();
		holder.setListener(this);
		// Binds the header from the cached item.
		ViewHolderHelper.bind(mInflater, cachedItem, holder, 5, getStatusColor(), getSecondaryColor());

		if (holder.commentsLabel != null) {
			holder.commentsLabel.setVisibility(View.GONE);
		}
		if (holder.commentsView != null) {
			holder.commentsView.setVisibility(View.GONE);
		}

		// Cleared on each bind so that avatars don't pile up when the view is bound again.
		holder.likedLayout.setVisibility(View.VISIBLE);
		holder.likedLayout.removeAllViews();

		if (likedUsers != null && likedUsers.size() > 0) {
			// Add avatars of liking users while another one still fits into the row
			final int width = holder.likedLayout.getMeasuredWidth();
			final int itemWidth = DisplayUtils.dpToPx(32);
			for (VKApiUser user : likedUsers) {
				ImageView imageView = (ImageView) mInflater.inflate(R.layout.item_liked, holder.likedLayout, false);
				holder.likedLayout.addView(imageView);

				VKApiOwner author = user;
				getImageLoader().displayImage(author.photo_50, imageView, R.drawable.person_image_empty_small_svg);

				// Stops after adding an avatar when one more would not fit. With a width of 200 px
				// and 64 px items, the checks give 128, 192, then 256, which exceeds 200, so three
				// avatars show. A width of 0 stops after the first avatar.
				if ((holder.likedLayout.getChildCount() + 1) * itemWidth > width)
					break;
			}
		}
	}
}
