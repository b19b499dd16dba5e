package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.MessageDialog;
import app.newsfeed.CommentsSettings;
import app.newsfeed.PollActionListener;
import app.newsfeed.PostItemState;
import app.newsfeed.PostListener;
import net.ApiRequest;
import util.AttachmentHelper;

/**
 * The base of a page of one item with its comments: a list whose first row is the item (made by
 * {@link #onCreateHeaderView}, bound by {@link #bindLikedUsers}), then its comments, which page as the
 * list reaches the end, and a reply panel under it. A comment's tap offers its actions; the item's
 * row reports through {@link PostListener}. Subclasses give the requests: {@link #currentSortKey}
 * loads the item with the first comments (the result goes to {@link #onCommentsLoaded}),
 * {@link #commentRequestKeyFor} a further page, {@link #sendComment} a new comment.
 */
public abstract class PostDetailsFragment extends RepostFragment implements PostListener, PollActionListener {

    /** Dialogs: confirming a comment's deletion, a comment's actions, the post's deletion. */
    protected static final int DIALOG_DELETE_COMMENT = 1003;
    protected static final int DIALOG_COMMENT_ACTIONS = 1004;
    protected static final int DIALOG_DELETE_POST = 1007;

    protected CommentsAdapter adapter;
    protected View headerView;
    /** The reply panel: the comment field and its send button. */
    protected View replyView;
    protected EditText commentPanel;
    protected LayoutInflater mInflater;
    /** The comment whose thread is shown; null for the item's own comments. */
    protected VKApiComment parentComment;
    protected int parentCommentId;
    /** The comment a new comment answers; 0 for none. */
    protected int replyCommentId;
    /** Whether a new comment is posted on behalf of the community that owns the item. */
    protected boolean fromGroup;
    protected String likeRequestKey;
    protected String refreshRequestKey;
    protected String repostCountRequestKey;
    /** A new comment is sent on behalf of the community. */
    protected boolean commentFromGroup;
    /** A scroll to the list's top or end is waiting for the comments. */
    protected boolean pendingScrollToEdge;
    /** The comment's attachments (the panel offers none). */
    protected final List<String> attachments = new ArrayList<>();

    private String moreRequestKey;
    private String sendRequestKey;
    private RecyclerView list;
    private View loadingView;
    private boolean dataLoaded;
    private boolean hasMore;
    private final HashMap<Integer, AuthorHolder> commentAuthors = new HashMap<>();

    /** The item's row; its view holder is its tag. */
    public abstract View onCreateHeaderView(ViewGroup root);

    /** Binds the item's row, with the users who liked it. */
    public abstract void bindLikedUsers(View view);

    /** Loads the item and its first comments; the request tag. */
    protected abstract String currentSortKey();

    /** Loads the comments from offset; the request tag. */
    protected abstract String commentRequestKeyFor(int offset);

    /** Sends a comment; the request tag. */
    protected abstract String sendComment(String text, List<String> attachments);

    /** The item and its first comments came: by default a page of comments shown in place of the others. */
    protected void onCommentsLoaded(Object result) {
        setDataLoaded(true);
        setLoadingVisible(false);
        applyCommentsWithAuthor((VKApiCommentsExtended) result, true, null);
    }

    /** A further page of comments came. */
    protected void onCommentsLoadedSilently(Object result) {
        applyCommentsWithAuthor((VKApiCommentsExtended) result, false, null);
    }

    /** Whether the item's row is a poll (made anew once the poll is there). */
    public boolean hasPoll() {
        return false;
    }

    protected int maxAttachmentCount() {
        return 10;
    }

    /** Picks an attachment for the comment: the panel offers none, so the comment field takes the focus. */
    protected void pickAttachment(int id) {
        commentPanel.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View root = inflater.inflate(R.layout.fragment_post_details, container, false);
        list = root.findViewById(android.R.id.list);
        loadingView = root.findViewById(R.id.loading);
        replyView = root.findViewById(R.id.reply_panel);
        commentPanel = root.findViewById(R.id.comment_text);
        root.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick();
            }
        });
        adapter = new CommentsAdapter();
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return root;
    }

    /** Sends the typed comment; an empty one is not sent. */
    private void onSendClick() {
        String text = commentPanel.getText().toString().trim();
        if (text.isEmpty() || sendRequestKey != null) {
            return;
        }
        showLoading();
        sendRequestKey = sendComment(text, getAttachmentIds());
    }

    /** The attachments picked for the comment: the panel offers none. */
    protected List<String> getAttachmentIds() {
        return new ArrayList<>();
    }

    /** Loads the item and its first comments again (refresh: keeping what is shown meanwhile). */
    public void reloadComments(boolean refresh) {
        dataLoaded = true;
        if (!refresh) {
            setLoadingVisible(true);
        }
        refreshRequestKey = currentSortKey();
    }

    /** A page whose item is not loading yet loads it now. */
    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            reloadComments(false);
        }
    }

    /** Turns the host's pull-to-refresh on or off. */
    protected void setRefreshEnabled(boolean enabled) {
        View refresh = getActivity() != null ? getActivity().findViewById(R.id.swipe_refresh_layout) : null;
        if (refresh != null) {
            refresh.setEnabled(enabled);
        }
    }

    protected void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    protected void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the comments with their authors: in place of the shown ones, or after them. */
    protected void applyCommentsWithAuthor(VKApiCommentsExtended comments, boolean replace, AuthorHolder parentAuthor) {
        if (parentAuthor != null) {
            commentAuthors.put(parentAuthor.id, parentAuthor);
        }
        List<VKApiComment> items = new ArrayList<>();
        if (comments != null) {
            for (VKApiUserFull user : comments.profiles) {
                commentAuthors.put(user.id, new AuthorHolder(user));
            }
            for (VKApiCommunityFull community : comments.groups) {
                commentAuthors.put(-community.id, new AuthorHolder(community));
            }
            items.addAll(comments.items);
        }
        hasMore = !items.isEmpty();
        adapter.setComments(items, replace);
    }

    protected void scrollToBottom() {
        list.scrollToPosition(adapter.getItemCount() - 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Hooks with nothing to do by default

    protected int getTargetUserId() {
        return 0;
    }

    protected boolean shouldUseSimpleChooser() {
        return false;
    }

    protected boolean hasAvatarMenu() {
        return false;
    }

    protected AuthorHolder currentAuthor() {
        return null;
    }

    protected String currentSortOrder() {
        return null;
    }

    protected String sendCommentPayload(String payload) {
        return null;
    }

    public boolean hasPendingFeedItem() {
        return false;
    }

    public boolean onPostLongClicked(VKApiPost post) {
        return false;
    }

    /** The post's actions are the page's menu. */
    protected void showPostActions(VKApiPost post) {
        if (getActivity() != null) {
            getActivity().openOptionsMenu();
        }
    }

    public void onPostClicked(VKApiPost post) {
    }

    public void onPostBound(VKApiPost post) {
    }

    public void onPostEdited(VKApiPost post, HashMap<Integer, AuthorHolder> profiles, boolean fromWall) {
    }

    public void onReplyToComment(VKApiComment comment, AuthorHolder author) {
    }

    public void onCommentLiked(int commentId, VKApiPost post) {
    }

    public void onCommentClicked(int commentId, VKApiPost post) {
    }

    public void onCommentReplied(int commentId, VKApiPost post) {
    }

    public void openPostInfo() {
    }

    public boolean openPostComments(VKApiPost post) {
        return false;
    }

    public void onOpenLink(int type, String url, String title) {
        startActivity(IntentFactory.createOpenLinkIntent(type, url, title, 0));
    }

    public void onAttachmentClicked(VKApiPost post, VKAttachments.VKDrawableAttachment attachment) {
        AttachmentHelper.openAttachment(this, post, attachment);
    }

    public boolean repostPost(VKApiPost post) {
        return false;
    }

    public boolean onPostShared(VKApiPost post) {
        return false;
    }

    public void onBookmarkAdd() {
    }

    public void onBookmarkRemove() {
    }

    public void copyLink() {
    }

    /** Copied text handed back by the activity: for a post, the "owner_post" of the post to delete. */
    public void onTextCopied(String text) {
    }

    protected void copyCommentText(int commentId) {
    }

    protected void editComment(int position) {
    }

    protected void likeComment(int commentId) {
    }

    protected void unlikeComment(int commentId) {
    }

    protected void deleteComment(int commentId) {
    }

    public void onItemUpdate(int position) {
        adapter.notifyItemChanged(position);
    }

    // ---------------------------------------------------------------------------------------------
    // The menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setupMenu(menu, inflater);
    }

    public void setupMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.more_delete) {
            confirmDeletePost();
        } else if (id == R.id.more_bookmark_add) {
            onBookmarkAdd();
        } else if (id == R.id.more_bookmark_remove) {
            onBookmarkRemove();
        } else if (id == R.id.more_copy_link) {
            copyLink();
        } else if (id == R.id.id_open_link) {
            openPostInfo();
        } else if (id == R.id.id_attach) {
            pickAttachment(id);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void confirmDeletePost() {
        showDialog(MessageDialog.newInstanceFull(DIALOG_DELETE_POST, 0, getString(R.string.label_warning),
                getString(R.string.label_delete_post_warning), getString(R.string.label_yes), true,
                currentSortOrder(), 0, getString(R.string.label_no)), "delete_dialog");
    }

    // ---------------------------------------------------------------------------------------------
    // A comment's actions

    private void showCommentActions(VKApiComment comment) {
        boolean mine = ApiRequests.getInstance().isCurrentUser(comment.from_id);
        ArrayList<Integer> actions = new ArrayList<>();
        actions.add(R.string.label_comment_reply);
        actions.add(comment.user_likes ? R.string.label_comment_unlike : R.string.label_comment_like);
        actions.add(R.string.menu_label_copy_link);
        if (mine) {
            actions.add(R.string.menu_label_edit);
        }
        if (mine || adapter.state.canDelete) {
            actions.add(R.string.menu_label_delete);
        }
        int[] ids = new int[actions.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = actions.get(i);
        }
        showDialog(ListDialogFragment.newInstance(DIALOG_COMMENT_ACTIONS, R.string.label_comment, ids, comment),
                "comment_actions");
    }

    /** A comment's action picked (the string of the action, the comment). */
    public void onItemSelected(int dialog, int action, Parcelable tag) {
        if (dialog != DIALOG_COMMENT_ACTIONS || !(tag instanceof VKApiComment)) {
            return;
        }
        VKApiComment comment = (VKApiComment) tag;
        int position = adapter.positionOf(comment.id);
        if (action == R.string.label_comment_reply) {
            onReplyToComment(comment, commentAuthors.get(comment.from_id));
        } else if (action == R.string.label_comment_like || action == R.string.label_comment_unlike) {
            if (comment.user_likes) {
                unlikeComment(comment.id);
            } else {
                likeComment(comment.id);
            }
            comment.user_likes = !comment.user_likes;
            comment.likes_count += comment.user_likes ? 1 : -1;
            adapter.notifyItemChanged(position);
        } else if (action == R.string.menu_label_copy_link) {
            copyCommentText(comment.id);
        } else if (action == R.string.menu_label_edit) {
            editComment(position);
        } else if (action == R.string.menu_label_delete) {
            showDialog(MessageDialog.newInstanceFull(DIALOG_DELETE_COMMENT, 0, getString(R.string.label_warning),
                    getString(R.string.label_delete_comment_warning), getString(R.string.label_yes), true,
                    String.valueOf(comment.id), 0, getString(R.string.label_no)), "delete_comment");
        }
    }

    /** 1001: a comment came back from its editor; the comments load again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            reloadComments(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfirm(int id, Object data) {
        if (id == DIALOG_DELETE_COMMENT) {
            showLoading();
            deleteComment(Integer.parseInt((String) data));
        } else {
            super.onConfirm(id, data);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Results

    @Override
    public void showResult(String requestTag, Object result) {
        if (TextUtils.equals(requestTag, refreshRequestKey)) {
            refreshRequestKey = null;
            hideProgressDialog();
            if (result instanceof Integer) {
                // a change (a deleted comment) under this key: the comments load again
                reloadComments(true);
            } else {
                onCommentsLoaded(result);
            }
        } else if (TextUtils.equals(requestTag, moreRequestKey)) {
            moreRequestKey = null;
            onCommentsLoadedSilently(result);
        } else if (TextUtils.equals(requestTag, sendRequestKey)) {
            sendRequestKey = null;
            hideProgressDialog();
            commentPanel.setText("");
            replyCommentId = 0;
            reloadComments(true);
        } else if (TextUtils.equals(requestTag, likeRequestKey)) {
            likeRequestKey = null;
        } else {
            super.showResult(requestTag, result);
        }
    }

    @Override
    public void onRequestFailed(String requestTag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (TextUtils.equals(requestTag, sendRequestKey)) {
            sendRequestKey = null;
            hideProgressDialog();
        } else if (TextUtils.equals(requestTag, likeRequestKey)) {
            likeRequestKey = null;
            reloadComments(true);
            return;
        } else if (TextUtils.equals(requestTag, refreshRequestKey) || TextUtils.equals(requestTag, moreRequestKey)) {
            refreshRequestKey = null;
            moreRequestKey = null;
            hideProgressDialog();
            setLoadingVisible(false);
        }
        super.onRequestFailed(requestTag, ex, request);
    }

    // ---------------------------------------------------------------------------------------------
    // The item's row

    @Override
    public void onPostClick(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean scrollToComments) {
        if (scrollToComments) {
            list.scrollToPosition(Math.min(1, adapter.getItemCount() - 1));
        } else {
            onPostClicked(post);
        }
    }

    @Override
    public void onCommentThread(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment comment) {
        onReplyToComment(comment, authors != null ? authors.get(comment.from_id) : null);
    }

    @Override
    public boolean canOpenPost(VKApiPost post) {
        onPostClicked(post);
        return true;
    }

    /** Likes or unlikes the item's post; the row shows the change at once. */
    @Override
    public boolean canLike(VKApiPost post) {
        if (likeRequestKey != null) {
            return false;
        }
        likeRequestKey = post.user_likes
                ? ApiRequests.deleteLike("post", post.owner_id, post.id, commandReceiver)
                : ApiRequests.addLike("post", post.owner_id, post.id, null, commandReceiver);
        return true;
    }

    /** Who liked the post whose "owner_id" the page names in currentSortOrder. */
    @Override
    public void onLikedClick() {
        String[] ids = currentSortOrder() != null ? currentSortOrder().split("_") : new String[0];
        if (ids.length == 2) {
            startActivity(IntentFactory.createLikesIntent("post", Integer.parseInt(ids[0]), Integer.parseInt(ids[1])));
        }
    }

    @Override
    public boolean canRepostToWall(VKApiPost post) {
        return repostPost(post);
    }

    @Override
    public boolean onRepostToGroup(VKApiPost post) {
        startCommunityPicker(post);
        return true;
    }

    @Override
    public boolean onRepostMessage(VKApiPost post) {
        return onPostShared(post);
    }

    @Override
    public void onPhotoClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawable) {
        onAttachmentClicked(post, drawable);
    }

    @Override
    public void onVideoClick(String url, String name) {
        onOpenLink(0, url, name);
    }

    @Override
    public void onAudioClick(String url) {
        onOpenLink(0, url, null);
    }

    @Override
    public void onDocumentClick(VKApiDocument document) {
        showDialog(AttachmentHelper.documentDialog(document), "tag.doc");
    }

    @Override
    public void onAlbumClick(VKApiPhotoAlbum album) {
        startActivity(IntentFactory.album(album));
    }

    @Override
    public void onMarketClick(VKApiMarket item) {
        startActivity(IntentFactory.market(item));
    }

    @Override
    public void onLinkClick(String url) {
        onOpenLink(0, url, null);
    }

    @Override
    public void openLink(String name, String url, boolean maximized) {
        onOpenLink(0, url, name);
    }

    @Override
    public void onProfileClick(int id, String name, String imageUrl) {
        if (id != 0) {
            startActivity(IntentFactory.profileIntent(id));
        }
    }

    @Override
    public void onMentionClick(String name, String id, String instance) {
        onOpenLink(0, instance != null ? "https://" + instance + "/" + id : id, name);
    }

    @Override
    public void onBookmarkAdded(VKApiPost post) {
        onBookmarkAdd();
    }

    @Override
    public void onBookmarkRemoved(VKApiPost post) {
        onBookmarkRemove();
    }

    @Override
    public void onDelete(int position, VKApiPost post) {
        confirmDeletePost();
    }

    @Override
    public void onEdit(int position, VKApiPost post) {
        startActivityForResult(IntentFactory.createEditPostIntent(post, null), 0);
    }

    @Override
    public void onReport(int position, VKApiPost post) {
        showDialog(AttachmentHelper.reportDialog(post, 910), "report_dialog");
    }

    @Override
    public void onPin(int position, VKApiPost post) {
    }

    @Override
    public void onHide(int position, VKApiPost post) {
    }

    @Override
    public void onUnsubscribe(int position, VKApiPost post) {
    }

    /** A vote from the item's poll (the tapped answer, or the checked ones), or its taking back; then the item loads again. */
    @Override
    public void onVote(AddVoteCommand.VoteHolder holder, boolean isUnvote, ArrayList<Long> answerIds) {
        ArrayList<Long> ids = answerIds != null ? answerIds : new ArrayList<>(java.util.Collections.singletonList((long) holder.answerId));
        refreshRequestKey = isUnvote ? ApiRequests.deleteVote(holder.ownerId, holder.pollId, holder.answerId, holder.isBoard, commandReceiver)
                : ApiRequests.addVote(holder.ownerId, holder.pollId, ids, holder.isBoard, commandReceiver);
    }

    // ---------------------------------------------------------------------------------------------

    /** The item's row, then one row per comment; reaching the last comment asks for the next page. */
    public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<VKApiComment> comments = new ArrayList<>();
        private VKApiComment parent;
        PostItemState state = new PostItemState();
        CommentsSettings settings = new CommentsSettings();

        public void setSettings(CommentsSettings settings) {
            this.settings = settings;
        }

        public void setParentComment(VKApiComment comment) {
            parent = comment;
        }

        public void setItemState(PostItemState state) {
            this.state = state;
        }

        /** Whether the user may delete the item (its owner, or an admin of its community). */
        public boolean isOwnPost() {
            return state.canDelete;
        }

        /** The comment at the list's position (the item's row is position 0). */
        public VKApiComment getItem(int position) {
            return comments.get(position - 1);
        }

        int positionOf(int commentId) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).id == commentId) {
                    return i + 1;
                }
            }
            return -1;
        }

        void setComments(List<VKApiComment> items, boolean replace) {
            if (replace) {
                comments.clear();
            }
            comments.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return 1 + comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? (hasPoll() ? 2 : 0) : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = viewType == 1 ? mInflater.inflate(R.layout.list_item_comment, parent, false)
                    : headerView != null ? headerView : onCreateHeaderView(parent);
            view = view != null ? view : new View(parent.getContext());
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                bindLikedUsers(holder.itemView);
                return;
            }
            final VKApiComment comment = getItem(position);
            AuthorHolder author = commentAuthors.get(comment.from_id);
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.author_name)).setText(author != null ? author.getName() : "");
            getImageLoader().displayImage(author != null ? author.getPhotoUrl() : null,
                    (ImageView) view.findViewById(R.id.avatar), R.drawable.person_image_empty_small_svg);
            ((TextView) view.findViewById(R.id.text)).setText(comment.text);
            ((TextView) view.findViewById(R.id.date)).setText(DateUtils.getRelativeTimeSpanString(comment.date * 1000L));
            TextView likes = view.findViewById(R.id.likes);
            likes.setText(String.valueOf(comment.likes_count));
            likes.setSelected(comment.user_likes);
            TextView replies = view.findViewById(R.id.comments);
            boolean thread = parent == null && comment.thread != null && comment.thread.count > 0;
            replies.setVisibility(thread ? View.VISIBLE : View.GONE);
            if (thread) {
                replies.setText(TheApp.getContext().getResources().getQuantityString(
                        R.plurals.label_comment_replies, comment.thread.count, comment.thread.count));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentActions(comment);
                }
            });
            if (position == getItemCount() - 1 && hasMore && moreRequestKey == null && refreshRequestKey == null) {
                hasMore = false;
                moreRequestKey = commentRequestKeyFor(comments.size());
            }
        }
    }
}
