/*
 * Displays one news feed post inside a RecyclerView list and turns taps on its parts into
 * PostListener calls. The constructor looks up the child views once, makes this holder their click
 * listener and builds the two popup menus. Binding code outside the class then fills in post,
 * authors and the permission flags, which the click handlers read at tap time. onClick handles the
 * more menu, text expansion and repost menu itself, and sends every other tap to a weakly held
 * listener, often after an AdTracker report. Like and repost styling, the accent color and two
 * icons are static and shared by all holders.
 */
package app.newsfeed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ads.vk.AdTracker;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.view.CustomImagesLayout;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiWikiPage;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.util.VKUtil;

import util.ClipboardUtils;
import util.UserFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click listener for every wired child view and as the item listener for both
 * popup menus, so all user actions end in onClick or onMenuItemClick.
 */
public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {

	TextView textView;
	public TextView commentsLabel;
	public TextView commentsView;
	TextView repostsView;
	TextView likesView;
	View repostMoreView;
	CustomImagesLayout imagesLayout;
	TextView signatureView;
	LinearLayout repostsContent;
	TextView authorNameView;
	ImageView avatarView;
	TextView dateView;
	ImageView moreButton;
	/**
	 * Built once per holder in the constructor; onClick recomputes which items are visible from
	 * post and the flags each time before showing it.
	 */
	private PopupMenu moreMenu;
	/**
	 * Title of the pin item as inflated, kept so onClick can restore it after showing the unpin
	 * label for a pinned post.
	 */
	private CharSequence pinTitle;
	TextView expandTextView;
	TextView adLabel;
	View adSeparator;

	public LinearLayout likedLayout;
	LinearLayout attachmentsLayout;
	LinearLayout pollLayout;
	/**
	 * Set only when the layout has a comment_layout view; a shown comment with a non-empty thread
	 * makes general taps open that thread instead of the post.
	 */
	CommentSection.CommentHolder commentHolder;

	/**
	 * Resolved once at class load from the application singleton and used as the inactive text and
	 * icon color by the static state setters.
	 */
	private static int grayColor = TheApp.getInstance().getResources().getColor(R.color.gray_bf);
	static com.welvevik.vkfree.ui.view.StateIconDrawable viewsIcon;
	private static com.welvevik.vkfree.ui.view.StateIconDrawable commentsIcon;

	/**
	 * Static, so each constructor call overwrites it for all existing holders; setLikeState and
	 * setRepostState read it for their icon colors.
	 */
	private static int accentColor;
	private int layoutMode;
	/**
	 * Layout mode passed to the most recent constructor call, compared to decide whether viewsIcon
	 * must be rebuilt.
	 */
	private static int cachedLayoutMode;

	private PopupMenu repostMenu;
	/**
	 * Held weakly, so this holder does not keep the listener alive; once it is cleared, only the
	 * locally handled taps and none of the menu items still have an effect.
	 */
	protected WeakReference<PostListener> listener;

	/**
	 * State filled in by the code that binds this holder; the click handlers read it at click
	 * time, so it must describe the post currently shown.
	 */
	HashMap<Integer, AuthorHolder> authors;
	boolean canHide;
	boolean canDelete;
	boolean canEdit;
	boolean canPublish;
	boolean isSubscription;
	VKApiPost post;
	String lastText;

	/**
	 * The comment holder gets only a weak reference to this object, so this field is what keeps it
	 * reachable. Most callbacks do nothing and the queries answer false; only onCommentAction
	 * leads back into this holder.
	 */
	private CommentSection.CommentListener commentListener = new CommentSection.CommentListener() {
		@Override
		public void onPostClick(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean scrollToComments) {
		}

		@Override
		public void onCommentAction(VKApiComment comment, CommentAction action) {
			// Handled as a tap on the post text: with no url tag on textView and a listener set,
			// this ends in opening the post or its comment thread.
			onClick(textView);
		}

		@Override
		public void onCommentPhotoClick(VKApiComment comment, VKAttachments.VKDrawableAttachment drawable) {
		}

		@Override
		public void onCommentAuthorClick(VKApiComment comment, AuthorHolder holder) {
		}

		@Override
		public void onUnsubscribe(int position, VKApiPost post) {
		}

		@Override
		public void onEdit(int position, VKApiPost post) {
		}

		@Override
		public void onAudioClick(String url) {
		}

		@Override
		public void onAlbumClick(VKApiPhotoAlbum album) {
		}

		@Override
		public void onDocumentClick(VKApiDocument document) {
		}

		@Override
		public void onVideoClick(String url, String name) {
		}

		@Override
		public void onLinkClick(String url) {
		}

		@Override
		public void openLink(String name, String url, boolean maximized) {
		}

		@Override
		public void onProfileClick(int id, String name, String imageUrl) {
		}

		@Override
		public void onMentionClick(String name, String id, String instance) {
		}

		@Override
		public void onPhotoClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawable) {
		}

		@Override
		public boolean canLike(VKApiPost post) {
			return false;
		}

		@Override
		public void onLikedClick() {
		}

		@Override
		public boolean canOpenPost(VKApiPost post) {
			return false;
		}

		@Override
		public boolean canRepostToWall(VKApiPost post) {
			return false;
		}

		@Override
		public void onBookmarkAdded(VKApiPost post) {
		}

		@Override
		public void onBookmarkRemoved(VKApiPost post) {
		}

		@Override
		public void onDelete(int position, VKApiPost post) {

		}

		@Override
		public void onReport(int position, VKApiPost post) {
		}

		@Override
		public void onPin(int position, VKApiPost post) {
		}

		@Override
		public void onVote(AddVoteCommand.VoteHolder holder, boolean isUnvote, ArrayList<Long> answerIds) {

		}

		@Override
		public void onHide(int position, VKApiPost post) {
		}

		@Override
		public boolean onRepostToGroup(VKApiPost post) {
			return false;
		}

		@Override
		public boolean onRepostMessage(VKApiPost post) {
			return false;
		}

		@Override
		public void onMarketClick(VKApiMarket item) {
		}

		@Override
		public void onCountChanged(int newCount) {
		}

		@Override
		public void onCommentThread(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment comment) {
		}
	};

	/**
	 * Liked state swaps the two StateIconDrawable colors so the accent goes first, and the text
	 * takes activeColor; unliked uses gray text. A new drawable is made on each call, and
	 * accentColor is 0 until some holder has been constructed.
	 */
	public static void setLikeState(boolean isLiked, TextView textView, int activeColor) {
		if (isLiked) {
			applyTextColorAndIcon(textView, activeColor,
					new com.welvevik.vkfree.ui.view.StateIconDrawable(accentColor, grayColor, R.drawable.ic_like));
		} else {
			applyTextColorAndIcon(textView, grayColor,
					new com.welvevik.vkfree.ui.view.StateIconDrawable(grayColor, accentColor, R.drawable.ic_like));
		}
	}

	/**
	 * Same color scheme as setLikeState, applied with the repost icon.
	 */
	public static void setRepostState(boolean isReposted, TextView textView, int activeColor) {
		if (isReposted) {
			applyTextColorAndIcon(textView, activeColor,
					new com.welvevik.vkfree.ui.view.StateIconDrawable(accentColor, grayColor, R.drawable.ic_repost));
		} else {
			applyTextColorAndIcon(textView, grayColor,
					new com.welvevik.vkfree.ui.view.StateIconDrawable(grayColor, accentColor, R.drawable.ic_repost));
		}
	}

	/**
	 * setCompoundDrawablesWithIntrinsicBounds takes left and right slots, so the side is picked by
	 * hand: right in right-to-left layouts, left otherwise.
	 */
	private static void applyTextColorAndIcon(TextView textView, int textColor, Drawable icon) {
		textView.setTextColor(textColor);

		if (TheApp.isRtl()) {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}

	/**
	 * Views that are checked for null (comments, comments label, liked, expand text, comment
	 * layout) may be missing from a layout; the others are dereferenced directly and must exist in
	 * every layout passed here.
	 */
	public PostViewHolder(View view, int accentColor, int layoutMode) {
		super(view);

		// A tap on the item outside any more specific view reaches onClick's default branch with
		// no type tag.
		itemView.setOnClickListener(this);

		textView = (TextView) view.findViewById(R.id.text);
		authorNameView = (TextView) view.findViewById(R.id.author_name);
		dateView = (TextView) view.findViewById(R.id.date);
		avatarView = (ImageView) view.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		moreButton = (ImageView) view.findViewById(R.id.more_menu);
		expandTextView = (TextView) view.findViewById(R.id.expand_text);

		commentsLabel = (TextView) view.findViewById(R.id.comments_label);
		if (commentsLabel != null) {
			commentsLabel.setOnClickListener(this);
		}
		commentsView = (TextView) view.findViewById(R.id.comments);
		if (commentsView != null) {
			commentsView.setOnClickListener(this);
		}

		repostsView = (TextView) view.findViewById(R.id.reposts);
		repostsView.setOnClickListener(this);
		likesView = (TextView) view.findViewById(R.id.likes);
		likesView.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		repostMoreView = view.findViewById(R.id.repost_more);

		attachmentsLayout = (LinearLayout) view.findViewById(R.id.list_attachments);
		pollLayout = (LinearLayout) view.findViewById(R.id.poll_layout);
		imagesLayout = (CustomImagesLayout) view.findViewById(R.id.images);
		repostsContent = (LinearLayout) view.findViewById(R.id.reposts_content);

		moreMenu = new PopupMenu(moreButton.getContext(), moreButton);
		moreMenu.getMenuInflater().inflate(R.menu.news_popup, moreMenu.getMenu());
		pinTitle = moreMenu.getMenu().findItem(R.id.more_pin).getTitle();
		moreMenu.setOnMenuItemClickListener(this);

		repostMenu = new PopupMenu(repostsView.getContext(), repostsView);
		repostMenu.getMenuInflater().inflate(R.menu.repost_popup, repostMenu.getMenu());
		repostMenu.setOnMenuItemClickListener(this);


		signatureView = (TextView) view.findViewById(R.id.signature);
		signatureView.setOnClickListener(this);

		likedLayout = (LinearLayout) view.findViewById(R.id.liked);
		if (likedLayout != null) {
			likedLayout.setOnClickListener(this);
		}

		if (expandTextView != null) {
			expandTextView.setOnClickListener(this);
		}

		this.layoutMode = layoutMode;
		// Overwrites the shared accent for all holders, so the last constructed holder's color
		// applies everywhere.
		PostViewHolder.accentColor = accentColor;
		if (commentsView != null) {
			commentsView.setTextColor(TheApp.getInstance().getResources().getColor(R.color.gray_bf));
		}

		// Built once for the process, so it keeps the accent of the first holder constructed even
		// if later holders pass another color.
		if (commentsIcon == null) {
			commentsIcon = new com.welvevik.vkfree.ui.view.StateIconDrawable(
					TheApp.getInstance().getResources().getColor(R.color.gray_bf),
					PostViewHolder.accentColor, R.drawable.ic_comments);
		}

		// Rebuilt on first use or when this holder's layoutMode differs from the previous
		// constructor's; the cache is updated right after.
		if (viewsIcon == null || layoutMode != cachedLayoutMode) {
			viewsIcon = new com.welvevik.vkfree.ui.view.StateIconDrawable(layoutMode, layoutMode, R.drawable.ic_views_svg);
		}

		cachedLayoutMode = layoutMode;

		// Only the children present at construction are wired here.
		int count = imagesLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = imagesLayout.getChildAt(i);
			v.setOnClickListener(this);
		}

		count = attachmentsLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = attachmentsLayout.getChildAt(i);
			v.setOnClickListener(this);
		}

		View commentView = view.findViewById(R.id.comment_layout);
		if (commentView != null) {
			commentHolder = new CommentSection.CommentHolder(commentView, new WeakReference<CommentSection.CommentListener>(commentListener));
			commentView.setOnClickListener(this);
		}

		// In right-to-left layouts the comments icon goes on the right; in left-to-right layouts
		// this constructor sets no icon on the comments view.
		if (commentsView != null && TheApp.isRtl()) {
			commentsView.setCompoundDrawablesWithIntrinsicBounds(null, null, commentsIcon, null);
		}

		adSeparator = view.findViewById(R.id.ad_separator);
		adLabel = (TextView) view.findViewById(R.id.ad_label);
	}

	/**
	 * A null listener clears the reference, so later taps that need a listener are ignored.
	 */
	public void setListener(PostListener listener) {
		if (listener != null) {
			this.listener = new WeakReference<>(listener);
		} else {
			this.listener = null;
		}
	}

	public void updateLikes(boolean isLiked) {
		setLikeState(isLiked, likesView, accentColor);
	}

	public void updateReposts(boolean isReposted) {
		setRepostState(isReposted, repostsView, accentColor);
	}

	/**
	 * Dispatches by view id. The more menu, the expand text and the reposts view are handled first
	 * and need no listener; every other action needs a live PostListener.
	 */
	@Override
	public void onClick(View view) {
		AdTracker adTracker = AdTracker.INSTANCE;
		// Bookmark items appear only for post type 0 and then follow is_favorite; subscription
		// posts swap report, delete and edit for unsubscribe.
		if (view.getId() == R.id.more_menu) {
			if (post.getPostType() == 0) {
				moreMenu.getMenu().findItem(R.id.more_bookmark_add).setVisible(!post.is_favorite);
				moreMenu.getMenu().findItem(R.id.more_bookmark_remove).setVisible(post.is_favorite);
			} else {
				moreMenu.getMenu().findItem(R.id.more_bookmark_add).setVisible(false);
				moreMenu.getMenu().findItem(R.id.more_bookmark_remove).setVisible(false);
			}
			if (isSubscription) {
				moreMenu.getMenu().findItem(R.id.more_report).setVisible(false);
				moreMenu.getMenu().findItem(R.id.more_delete).setVisible(false);
				moreMenu.getMenu().findItem(R.id.more_edit).setVisible(false);
				moreMenu.getMenu().findItem(R.id.more_unsubscribe).setVisible(true);
			} else {
				// Report and delete exclude each other: a deletable post cannot be reported from
				// this menu.
				moreMenu.getMenu().findItem(R.id.more_report).setVisible(!canDelete);
				moreMenu.getMenu().findItem(R.id.more_delete).setVisible(canDelete);
				moreMenu.getMenu().findItem(R.id.more_edit).setVisible(canEdit);
				moreMenu.getMenu().findItem(R.id.more_unsubscribe).setVisible(false);
			}

			moreMenu.getMenu().findItem(R.id.more_pin).setVisible((post != null && post.can_pin));
			if (post != null && post.is_pinned) {
				moreMenu.getMenu().findItem(R.id.more_pin).setTitle(TheApp.getInstance().getString(R.string.menu_label_unpin));
			} else {
				moreMenu.getMenu().findItem(R.id.more_pin).setTitle(pinTitle);
			}

			moreMenu.getMenu().findItem(R.id.more_hide).setVisible(canHide);
			moreMenu.getMenu().findItem(R.id.more_publish).setVisible(canPublish);

			moreMenu.getMenu().findItem(R.id.more_copy_link).setVisible(!(post != null && post.isAd()));

			moreMenu.show();
			return;
		}

		// Chooses whose text to show: a plain post shows its own text and a repost shows the first
		// copy_history entry. With exactly two entries the second is used, but only if it has
		// attachments; otherwise expandedPost becomes null, the text stays as it is and only the
		// button hides.
		if (view.getId() == R.id.expand_text) {
			adTracker.track(AdTracker.AdAction.ACTION_EXPAND, post);

			VKApiPost expandedPost = post;

			if (post.copy_history != null && post.copy_history.size() > 0) {
				expandedPost = post.copy_history.get(0);
				if (post.copy_history.size() == 2) {
					expandedPost = post.copy_history.get(1);
					if (expandedPost.attachments == null || expandedPost.attachments.size() == 0) {
						expandedPost = null;
					}
				}
			}

			if (expandedPost != null) {
				textView.setText(VKUtil.unwrapMentions(expandedPost.text));
			}

			// The expand view is hidden in every case, so it works once per bind.
			view.setVisibility(View.GONE);
			return;
		}

		// Wall and group entries are hidden when from_id differs from owner_id; otherwise the wall
		// entry follows can_publish and the group entry hides when the source author has a
		// positive memberCount.
		if (view.getId() == R.id.reposts) {
			if (post.from_id != post.owner_id) {
				repostMenu.getMenu().findItem(R.id.repost_wall).setVisible(false);
				repostMenu.getMenu().findItem(R.id.repost_group).setVisible(false);
			} else {
				// Requires authors to be non-null here; the signature and avatar cases check it,
				// this one does not.
				AuthorHolder author = authors.get(post.getSourceId());
				repostMenu.getMenu().findItem(R.id.repost_wall).setVisible(post.can_publish);
				if (author != null && author.memberCount > 0) {
					repostMenu.getMenu().findItem(R.id.repost_group).setVisible(false);
				} else {
					repostMenu.getMenu().findItem(R.id.repost_group).setVisible(true);
				}
			}
			repostMenu.show();
			return;
		}

		// Everything below needs a live listener; a cleared weak reference drops the tap without
		// any effect.
		PostListener postListener = listener != null ? listener.get() : null;
		if (postListener == null) {
			return;
		}

		// type picks the action and data is its argument; each case casts data to the type it
		// expects, so the binding code must store a matching pair.
		Object type = view.getTag(R.id.view_type_post);
		Object data = view.getTag(R.id.view_type_post_param);

		switch (view.getId()) {
			default:
				// children of the image and attachment layouts carry their attachment type as a tag
				if (type != null) {
					// Types 2, 3, 4, 0 and 5 open a video, document, photo, link and album; any
					// other value falls back to the post or its comment thread.
					switch ((Integer) type) {
						case 2:
							adTracker.track(AdTracker.AdAction.ACTION_VIDEO_START, post);
							postListener.onVideoClick((String) data, post != null ? post.getStringId() : null);
							break;
						case 3:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN_PHOTO, post);
							postListener.onDocumentClick((VKApiDocument) data);
							break;
						case 4:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN_PHOTO, post);
							postListener.onPhotoClick(post, (VKAttachments.VKDrawableAttachment) data);
							break;
						case 0:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
							postListener.onLinkClick((String) data);
							break;
						case 5:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN_PHOTO, post);
							postListener.onAlbumClick((VKApiPhotoAlbum) data);
							break;
						default:
							// A comment whose thread count is above zero opens that thread; a
							// missing holder, comment or thread, or a count of zero or less, opens
							// the post without scrolling to comments.
							if (commentHolder == null
									|| commentHolder.comment == null
									|| commentHolder.comment.thread == null
									|| commentHolder.comment.thread.count <= 0) {
								adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
								postListener.onPostClick(post, authors, false);
							} else {
								postListener.onCommentThread(post,
										authors,
										commentHolder.comment);
							}
							break;
					}
				} else if (commentHolder == null
						|| commentHolder.comment == null
						|| commentHolder.comment.thread == null
						|| commentHolder.comment.thread.count <= 0) {
					adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
					postListener.onPostClick(post, authors, false);
				} else {
					postListener.onCommentThread(post,
							authors,
							commentHolder.comment);
				}
				break;
			// Both comment views open the post with scrollToComments set to true.
			case R.id.comments:
			case R.id.comments_label:
				adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
				postListener.onPostClick(post, authors, true);
				break;
			case R.id.liked:
				postListener.onLikedClick();
				break;
			case R.id.likes:
				// Applied here only when canLike allows: flips user_likes, moves likes_count by
				// one (an unlike of 4 gives 3, a like of 4 gives 5) and refreshes the shown count
				// and icon.
				if (postListener.canLike(post)) {
					boolean userLikes = post.user_likes;
					post.user_likes = !userLikes;
					if (!userLikes) {
						post.likes_count++;
					} else {
						post.likes_count--;
					}
					likesView.setText(String.valueOf(post.likes_count));
					updateLikes(post.user_likes);
				}
				break;
			case R.id.signature:
				// Negative signer ids are reported as group opens, others as user opens; name and
				// photo come from authors when found, else stay null.
				int signerId = post.signer_id;
				String name = null;
				String imageUrl = null;
				if (authors != null) {
					AuthorHolder author = authors.get(signerId);
					if (author != null) {
						name = author.getName();
						imageUrl = author.getPhotoUrl();
					}
				}
				adTracker.send(signerId < 0 ? AdTracker.AdAction.ACTION_OPEN_GROUP : AdTracker.AdAction.ACTION_OPEN_USER, post, null, signerId);
				postListener.onProfileClick(signerId, name, imageUrl);
				break;
			case R.id.text:
			case R.id.text_repost: {
				// Same repost choice as the expand text, without the attachment check: two entries
				// use the second, any other non-empty list uses the first.
				VKApiPost checkedPost = post;
				if (post.copy_history != null) {
					if (post.copy_history.size() == 2) {
						checkedPost = post.copy_history.get(1);
					} else if (post.copy_history.size() > 0) {
						checkedPost = post.copy_history.get(0);
					}
				}
				// The plain tag may hold a tapped link url; it is cleared so the next tap on the
				// text is not handled as a link again.
				String url = (String) view.getTag();
				if (!TextUtils.isEmpty(url)) {
					view.setTag(null);

					// A non-zero id extracted from the text means the url points to a profile; its
					// sign picks the group or user form of the tracked link.
					int id = UserFormatter.extractId(checkedPost.text, url);
					if (id != 0) {
						adTracker.trackWithLink(AdTracker.AdAction.ACTION_LINK_CLICK, post, (id < 0 ? "vk.ru/club" : "vk.ru/id") + (Math.abs(id)));

						postListener.onProfileClick(id, null, null);
						return;
					}

					String fullUrl = url;
					if (!url.startsWith("http") && !url.startsWith("#")) {
						fullUrl = "http://" + url;
					}

					if (fullUrl.startsWith("http") || fullUrl.startsWith("#")) {
						adTracker.trackWithLink(AdTracker.AdAction.ACTION_LINK_CLICK, post, url);
						postListener.openLink(fullUrl, fullUrl, false);
						return;
					}

				}

				// When canOpenPost returns false, the same post-or-thread choice as the default
				// branch runs; when it returns true, nothing more happens here.
				if (!postListener.canOpenPost(checkedPost)) {
					if (commentHolder == null
							|| commentHolder.comment == null
							|| commentHolder.comment.thread == null
							|| commentHolder.comment.thread.count <= 0) {
						adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
						postListener.onPostClick(post, authors, false);
					} else {
						postListener.onCommentThread(post,
								authors,
								commentHolder.comment);
					}
				}
				break;
			}
			case R.id.avatar:
				// The profile id falls back from from_id to source_id to owner_id, taking the
				// first non-zero one.
				int id = post.from_id;
				if (id == 0) {
					id = post.source_id;
					if (id == 0) {
						id = post.owner_id;
					}
				}
				name = null;
				imageUrl = null;
				if (authors != null) {
					AuthorHolder author = authors.get(id);
					if (author != null) {
						name = author.getName();
						imageUrl = author.getPhotoUrl();
					}
				}
				adTracker.send(id < 0 ? AdTracker.AdAction.ACTION_OPEN_GROUP : AdTracker.AdAction.ACTION_OPEN_USER, post, null, id);
				postListener.onProfileClick(id, name, imageUrl);
				break;
			// Type 7 votes with the tagged holder alone. Type 8 collects one answerId per checked
			// box in pollLayout and passes the last checked box's holder; with no box checked no
			// vote is sent.
			case R.id.btn_vote:
				if (type != null) {
					switch ((Integer) type) {
						case 7:
							postListener.onVote((AddVoteCommand.VoteHolder) data, false, null);
							break;
						case 8:
							int count = pollLayout.getChildCount();
							AddVoteCommand.VoteHolder holder = null;
							ArrayList<Long> answerIds = new ArrayList<>();
							for (int i = 0; i < count; i++) {
								View child = pollLayout.getChildAt(i);
								if (child instanceof LinearLayout) {
									AppCompatCheckBox checkBox = (AppCompatCheckBox) child.findViewById(R.id.checkbox_answer);
									if (checkBox != null && checkBox.isChecked()) {
										holder = (AddVoteCommand.VoteHolder) checkBox.getTag(R.id.view_type_post_param);
										answerIds.add((long) holder.answerId);
									}
								}
							}
							if (holder != null) {
								postListener.onVote(holder, false, answerIds);
							}
							break;
					}
				}
				break;
			case R.id.vote_bar:
				// The vote bar always sends an unvote with no answer list.
				postListener.onVote((AddVoteCommand.VoteHolder) data, true, null);
				break;
			case R.id.market:
				postListener.onMarketClick((VKApiMarket) data);
				break;
			case R.id.attach:
				// An attach view with no type tag does nothing.
				if (type != null) {
					switch ((Integer) type) {
						case 100:
							adTracker.track(AdTracker.AdAction.ACTION_AUDIO_START, post);
							postListener.onAudioClick((String) data);
							break;
						case 101:
							postListener.onDocumentClick((VKApiDocument) data);
							break;
						case 102:
							// data must hold exactly two space-separated parts; any other shape is
							// ignored.
							String[] ids = ((String) data).split(" ");
							if (ids.length == 2) {
								postListener.onMentionClick(null, ids[0], ids[1]);
							}
							break;
						case 103:
							VKApiLink link = (VKApiLink) data;
							adTracker.trackWithLink(AdTracker.AdAction.ACTION_ATTACHED_LINK_CLICK, post, link.url);
							postListener.openLink(link.title, link.url, false);
							break;
						case 104:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN_WIKI, post);
							VKApiWikiPage wikiPage = (VKApiWikiPage) data;
							postListener.openLink(wikiPage.title, wikiPage.view_url, false);
							break;
						case 105:
							String url = (String) data;
							postListener.onLinkClick(url);
							break;
						default:
							adTracker.track(AdTracker.AdAction.ACTION_OPEN, post);
							postListener.onPostClick(post, authors, false);
							break;
					}
				}
				break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		PostListener postListener = listener != null ? listener.get() : null;
		if (postListener != null) {
			switch (item.getItemId()) {
				case R.id.more_unsubscribe:
					postListener.onUnsubscribe(getPosition(), post);
					break;
				case R.id.more_delete:
					postListener.onDelete(getPosition(), post);
					break;
				case R.id.more_edit:
					postListener.onEdit(getPosition(), post);
					break;
				case R.id.more_publish:
					postListener.onPublish(post);
					break;
				case R.id.more_report:
					postListener.onReport(getPosition(), post);
					break;
				case R.id.more_pin:
					postListener.onPin(getPosition(), post);
					break;
				case R.id.more_hide:
					AdTracker.INSTANCE.track(AdTracker.AdAction.ACTION_HIDE, post);
					postListener.onHide(getPosition(), post);
					break;
				case R.id.more_bookmark_add:
					postListener.onBookmarkAdded(post);
					break;
				case R.id.more_bookmark_remove:
					postListener.onBookmarkRemoved(post);
					break;
				case R.id.repost_wall:
					// Applied here at most once per post: only when the listener allows and
					// user_reposted is still false, raising reposts_count by one (10 becomes 11)
					// and refreshing the count and icon.
					if (postListener.canRepostToWall(post) && !post.user_reposted) {
						post.user_reposted = true;
						++post.reposts_count;
						repostsView.setText(String.valueOf(post.reposts_count));
						updateReposts(post.user_reposted);
					}
					break;
				case R.id.repost_message:
					// The boolean results of the message and group repost calls are not used.
					postListener.onRepostMessage(post);
					break;
				case R.id.repost_group:
					postListener.onRepostToGroup(post);
					break;
				case R.id.more_copy_link:
					// Copies the post's attachment string to the clipboard.
					ClipboardUtils.copyText(post.toAttachmentString(), null);
					break;
			}
		}

		return true;
	}
}
