package app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiNews;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.BaseFabRefreshActivity;
import com.welvevik.vkfree.ui.BookmarkListFragment;
import com.welvevik.vkfree.ui.NewsActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.ListDialogFragment;
import app.dialog.MessageDialog;
import app.newsfeed.PostItem;
import app.newsfeed.PostsAdapter;
import net.ApiRequest;
import settings.AppSettings;
import util.AttachmentHelper;
import util.HeaderScrollCallback;
import util.UserFormatter;

/**
 * The main screen's news feed, hosted by NewsActivity. It pages the news of the filter chosen in
 * the toolbar spinner (20 posts a page, continued by the API's next_from), checks for fresher
 * posts on resume and hands them to the host's snackbar, and acts on the posts like a wall does:
 * open, like, repost, bookmark, edit, delete and report.
 * <p>
 * The filter is a position of R.array.news_filter (news, recommended, friends, communities,
 * photos, videos) or, when negative, a negated friend-list id; ApiRequests.getNews turns it into
 * the API's parameters.
 */
public class NewsFragment extends RepostFragment implements PostsAdapter.Listener, BookmarkListFragment {

    /** Posts asked for per page. */
    private static final int PAGE_SIZE = 20;

    /**
     * Fresh posts asked for per check. An answer that is this full may hold back more, so the host
     * offers the recent news as a whole (NewsActivity.showNewPostsSnackbar) and showNews reloads.
     */
    private static final int FRESH_LIMIT = 19;

    /** The post editor, answering with the edited post's id under "id". */
    private static final int REQUEST_EDIT_POST = 0;

    /** The new-post screen opened by the FAB. */
    private static final int REQUEST_NEW_POST = 2;

    /** Confirmation of a post's deletion; NewsActivity hands "owner_post" to applySelection. */
    private static final int DIALOG_DELETE_POST = 11;

    /** The report reasons; NewsActivity hands the chosen position to applyPreference. */
    private static final int DIALOG_REPORT_POST = 12;

    private static final String ARG_FILTER = "arg.filter";
    private static final String ARG_QUERY = "arg.query";

    private View rootView;
    private View loadingView;
    private View loadingMoreView;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PostsAdapter postsAdapter;

    /** The posts shown, in feed order. */
    private final ArrayList<VKApiPost> items = new ArrayList<>();

    /** Authors of the posts: users under their id, communities under their negated id. */
    private final HashMap<Integer, AuthorHolder> authors = new HashMap<>();

    private int filter;

    /** What the posts are searched for (newsfeed.search): null in the news feed, empty before a search. */
    private String query;

    /** Where the next page starts; empty when the feed has no more. */
    private String nextFrom = "";

    /** The newest post's date (seconds); fresher posts are looked for after it. */
    private long newestDate;

    private int scrolledTotal;

    /** The height of the host's bars over the feed; the list's header keeps that room. */
    private int topOffset;

    private String pageRequestTag;
    private String moreRequestTag;
    private String freshRequestTag;
    private String postRequestTag;
    private String deleteRequestTag;
    private String repostRequestTag;
    private String likeRequestTag;
    private String favoriteTag;
    private String attachTag;

    /** The post whose repost is in flight (reverted when it fails). */
    private VKApiPost repostedPost;
    /** The post whose like is in flight (taken back when it fails). */
    private VKApiPost likedPost;
    /** The post whose bookmark change is in flight (taken back when it fails). */
    private VKApiPost favoritePost;
    /** The post the report dialog is open for. */
    private VKApiPost reportedPost;
    /** The post open in the editor. */
    private VKApiPost editedPost;

    /**
     * Keeps the feed in step with posts deleted or edited on other screens. Registered in onAttach
     * and unregistered in onDetach.
     */
    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null || postsAdapter == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.welvevik.vkfree.POST_DELETED":
                    removePost(intent.getIntExtra("com.welvevik.vkfree.EXTRA_OWNER_ID", 0),
                            intent.getIntExtra("com.welvevik.vkfree.EXTRA_POST_ID", 0));
                    break;
                case "com.welvevik.vkfree.POST_EDITED": {
                    VKApiPost post = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_POST");
                    if (post != null) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).owner_id == post.owner_id && items.get(i).id == post.id) {
                                items.set(i, post);
                            }
                        }
                        ArrayList<PostItem> list = new ArrayList<>(1);
                        list.add(new PostItem(post, authors));
                        postsAdapter.updatePosts(list);
                    }
                    break;
                }
            }
        }
    };

    public static NewsFragment newInstance(int filter) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    /** The posts found for the query (none before one is given), listed as the feed lists them. */
    public static NewsFragment newSearchInstance(String query) {
        NewsFragment fragment = newInstance(0);
        fragment.getArguments().putString(ARG_QUERY, query == null ? "" : query);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getInt(ARG_FILTER, 0);
        query = getArguments().getString(ARG_QUERY);
        if (savedInstanceState != null) {
            filter = savedInstanceState.getInt(ARG_FILTER, filter);
            query = savedInstanceState.getString(ARG_QUERY, query);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welvevik.vkfree.POST_DELETED");
        intentFilter.addAction("com.welvevik.vkfree.POST_EDITED");
        LocalBroadcastManager.getInstance(TheApp.getContext()).registerReceiver(postReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(TheApp.getContext()).unregisterReceiver(postReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        loadingView = rootView.findViewById(R.id.loading);
        loadingMoreView = rootView.findViewById(R.id.loading_more);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        emptyText.setText(query != null ? R.string.label_no_results : R.string.label_news_empty);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posts of many owners, listed like the favourites (type 1): no owner bar, and the viewer
        // is not their admin.
        postsAdapter = new PostsAdapter(getActivity(), 0, getImageLoader(), false, true, 1,
                getDisplayOptions(), null, null);
        postsAdapter.setListener(this);
        postsAdapter.setTopPadding(topOffset);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(postsAdapter);
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolledTotal = Math.max(0, scrolledTotal + dy);

                Activity activity = getActivity();
                if (activity instanceof HeaderScrollCallback) {
                    ((HeaderScrollCallback) activity).onScrolled2(scrolledTotal, dy);
                }
            }
        });

        Activity activity = getActivity();
        if (activity instanceof BaseFabRefreshActivity) {
            ((BaseFabRefreshActivity) activity).enableAutoHide();
        }

        loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFreshNews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_FILTER, filter);
        outState.putString(ARG_QUERY, query);
    }

    // ---------------------------------------------------------------------------------------
    // What NewsActivity calls

    /** The filter shown: a news_filter position, or a negated friend-list id. */
    public int getFilter() {
        return filter;
    }

    /**
     * Shows the news of another filter from its first page, and keeps it for the next start.
     * Choosing the filter already shown does nothing.
     */
    public void setFilter(int filter) {
        if (this.filter == filter) {
            return;
        }
        this.filter = filter;
        AppSettings.setNewsFilter(filter, false);
        if (postsAdapter != null) {
            items.clear();
            showItems();
            loadFirstPage();
        }
    }

    /**
     * The screen was opened from the home-screen widget (type is the widget's kind, which the host
     * has already counted): the feed starts over from the newest posts at the top. Before the feed
     * is created there is nothing to do, as it starts that way.
     */
    public void setWidgetType(int type) {
        if (postsAdapter != null) {
            loadFirstPage();
            scrollToTop();
        }
    }

    public void scrollToTop() {
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(0, 0);
            scrolledTotal = 0;
        }
    }

    /** Shows the posts found for another query, from the first page. */
    public void search(String query) {
        this.query = query;
        items.clear();
        if (postsAdapter != null) {
            showItems();
            loadFirstPage();
        }
    }

    /** Loads the feed again from its first page. */
    public void reload() {
        if (postsAdapter != null) {
            loadFirstPage();
        }
    }

    /** A dialog confirmation the host passes on: the repost comment (1008) or an attachment (1101). */
    public void handleConfirm(int command, Object data) {
        onConfirm(command, data);
    }

    /** The deletion of post target of owner source was confirmed. */
    public void applySelection(int source, int target) {
        deletePost(source, target);
    }

    /**
     * A reason was picked in the report dialog (its position is the API's reason code): the post
     * the dialog was opened for is reported.
     */
    public void applyPreference(int reason) {
        VKApiPost post = reportedPost;
        reportedPost = null;
        if (post != null) {
            UserFormatter.sendReport(getActivity(), reason, post.owner_id + "_" + post.id);
        }
    }

    /**
     * Shows the fresh posts the host's snackbar offered. An answer as full as asked for may leave
     * out some, so then the feed reloads from the top; otherwise the posts go above the ones shown.
     */
    public void showNews(VKApiNews news) {
        if (news == null || news.items == null || postsAdapter == null) {
            return;
        }
        if (news.items.getCount() >= FRESH_LIMIT) {
            loadFirstPage();
        } else {
            ArrayList<VKApiPost> fresh = toPosts(news);
            for (VKApiPost post : fresh) {
                removeItem(post.owner_id, post.id);
            }
            items.addAll(0, fresh);
            showItems();
        }
        scrollToTop();
    }

    // ---------------------------------------------------------------------------------------
    // Loading

    private void loadFirstPage() {
        moreRequestTag = null;
        setLoadingMoreVisible(false);
        if (query != null && query.isEmpty()) {
            return;
        }
        if (items.isEmpty()) {
            setLoading(true);
        }
        pageRequestTag = requestPage(null);
    }

    /**
     * Asks for posts newer than the newest shown, when the setting allows it and the feed has
     * loaded. Their arrival is told through the host's snackbar.
     */
    private void checkFreshNews() {
        if (query != null || !AppSettings.isLoadNews() || items.isEmpty() || newestDate == 0 || freshRequestTag != null
                || pageRequestTag != null) {
            return;
        }
        freshRequestTag = ApiRequests.getNews(filter, null, newestDate + 1,
                FRESH_LIMIT, commandReceiver);
    }

    /** A page of the feed, or of the posts found for the query, from startFrom. */
    private String requestPage(String startFrom) {
        return query != null ? ApiRequests.searchNews(query, startFrom, PAGE_SIZE, commandReceiver)
                : ApiRequests.getNews(filter, startFrom, 0, PAGE_SIZE, commandReceiver);
    }

    /** The news' posts, with their authors put into the authors map. */
    private ArrayList<VKApiPost> toPosts(VKApiNews news) {
        if (news.profiles != null) {
            for (VKApiUserFull user : news.profiles) {
                authors.put(user.id, new AuthorHolder(user));
            }
        }
        if (news.groups != null) {
            for (VKApiCommunityFull community : news.groups) {
                authors.put(-community.id, new AuthorHolder(community));
            }
        }
        ArrayList<VKApiPost> posts = new ArrayList<>();
        for (VKApiPost post : news.items) {
            posts.add(post);
        }
        return posts;
    }

    private ArrayList<PostItem> toItems(ArrayList<VKApiPost> posts) {
        ArrayList<PostItem> list = new ArrayList<>(posts.size());
        for (VKApiPost post : posts) {
            list.add(new PostItem(post, authors));
        }
        return list;
    }

    private void showItems() {
        postsAdapter.setPosts(toItems(items), 0, 0);
        newestDate = 0;
        for (VKApiPost post : items) {
            newestDate = Math.max(newestDate, post.date);
        }
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void removeItem(int ownerId, int postId) {
        Iterator<VKApiPost> it = items.iterator();
        while (it.hasNext()) {
            VKApiPost post = it.next();
            if (post.owner_id == ownerId && post.id == postId) {
                it.remove();
            }
        }
    }

    private void removePost(int ownerId, int postId) {
        removeItem(ownerId, postId);
        postsAdapter.removePost(ownerId, postId);
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void deletePost(int ownerId, int postId) {
        showLoading();
        deleteRequestTag = ApiRequests.deletePost(ownerId, postId, commandReceiver);
    }

    /**
     * The list hides (keeping its layout) while the first page loads; the swipe spinner stops
     * either way.
     */
    @Override
    protected void setLoading(boolean loading) {
        if (recyclerView != null) {
            recyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (loading && emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
        Activity activity = getActivity();
        if (activity instanceof BaseFabRefreshActivity) {
            ((BaseFabRefreshActivity) activity).stopRefreshing();
        }
        if (!loading) {
            hideProgressDialog();
        }
    }

    private void setLoadingMoreVisible(boolean visible) {
        if (loadingMoreView != null) {
            loadingMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(pageRequestTag, tag)) {
            pageRequestTag = null;
            VKApiNews news = (VKApiNews) result;
            items.clear();
            items.addAll(toPosts(news));
            nextFrom = news.next_from;
            showItems();
            setLoading(false);
        } else if (TextUtils.equals(moreRequestTag, tag)) {
            moreRequestTag = null;
            VKApiNews news = (VKApiNews) result;
            ArrayList<VKApiPost> page = toPosts(news);
            items.addAll(page);
            nextFrom = news.next_from;
            postsAdapter.addPosts(toItems(page), 0, 0);
            setLoadingMoreVisible(false);
        } else if (TextUtils.equals(freshRequestTag, tag)) {
            freshRequestTag = null;
            VKApiNews news = (VKApiNews) result;
            Activity activity = getActivity();
            if (news != null && activity instanceof NewsActivity) {
                ((NewsActivity) activity).showNewPostsSnackbar(news);
            }
        } else if (TextUtils.equals(postRequestTag, tag)) {
            postRequestTag = null;
            postsAdapter.updatePosts(toItems(toPosts((VKApiNews) result)));
        } else if (TextUtils.equals(deleteRequestTag, tag)) {
            deleteRequestTag = null;
            hideProgressDialog();
            if (result != null) {
                // "owner_post"; a community owner keeps its minus sign.
                String[] ids = ((String) result).split("_");
                removePost(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
            }
        } else if (TextUtils.equals(repostRequestTag, tag)) {
            repostRequestTag = null;
            if (result != null) {
                postsAdapter.updatePost(repostedPost, (Integer) result);
            }
        } else if (TextUtils.equals(likeRequestTag, tag)) {
            likeRequestTag = null;
            if (result != null && likedPost != null) {
                likedPost.likes_count = (Integer) result;
                refreshPost(likedPost);
            }
        } else if (TextUtils.equals(pendingPostRequest, tag)) {
            pendingPostRequest = null;
            if (result != null && lastRepostedItem instanceof VKApiPost) {
                postsAdapter.updateRepost((VKApiPost) lastRepostedItem, (Integer) result);
            }
        } else if (TextUtils.equals(favoriteTag, tag) || TextUtils.equals(attachTag, tag)) {
            hideProgressDialog();
        } else {
            super.showResult(tag, result);
        }
    }

    /**
     * Undoes what waited for a request that failed; returns true when the failure is not worth a
     * message (a background check, or a repost whose row simply goes back).
     */
    private boolean undoFailed(String tag) {
        if (TextUtils.equals(pageRequestTag, tag)) {
            pageRequestTag = null;
            setLoading(false);
            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (TextUtils.equals(moreRequestTag, tag)) {
            moreRequestTag = null;
            setLoadingMoreVisible(false);
        } else if (TextUtils.equals(freshRequestTag, tag)) {
            // the next resume asks again
            freshRequestTag = null;
            return true;
        } else if (TextUtils.equals(repostRequestTag, tag)) {
            repostRequestTag = null;
            postsAdapter.revertPost(repostedPost);
            return true;
        } else if (TextUtils.equals(pendingPostRequest, tag)) {
            pendingPostRequest = null;
            if (lastRepostedItem instanceof VKApiPost) {
                postsAdapter.revertRepost((VKApiPost) lastRepostedItem);
            }
            return true;
        } else if (TextUtils.equals(likeRequestTag, tag)) {
            likeRequestTag = null;
            if (likedPost != null) {
                setLiked(likedPost, !likedPost.user_likes);
            }
        } else if (TextUtils.equals(favoriteTag, tag)) {
            favoriteTag = null;
            hideProgressDialog();
            if (favoritePost != null) {
                favoritePost.is_favorite = !favoritePost.is_favorite;
                refreshPost(favoritePost);
            }
        } else {
            hideProgressDialog();
        }
        return false;
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (!undoFailed(tag)) {
            super.onRequestFailed(tag, ex, request);
        }
    }

    @Override
    public void onRequestError(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (!undoFailed(tag)) {
            super.onRequestError(tag, ex, request);
        }
    }

    @Override
    public void onConfirm(int id, Object data) {
        if (id == 1101) {
            attachTag = AttachmentHelper.attach(data, this);
        } else {
            super.onConfirm(id, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT_POST && data != null && editedPost != null) {
                // The edited post is fetched again by its "owner_post" id and merged into the feed.
                ArrayList<String> ids = new ArrayList<>(1);
                ids.add(editedPost.owner_id + "_" + data.getIntExtra("id", editedPost.id));
                editedPost = null;
                postRequestTag = ApiRequests.getPostsById(-1, ids, commandReceiver);
                return;
            } else if (requestCode == REQUEST_NEW_POST) {
                loadFirstPage();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------
    // BookmarkListFragment: what the host's FAB, pull-to-refresh and bars ask of the feed

    /** The FAB: a new post on the user's own wall. */
    @Override
    public void onPlaybackStarted() {
        startActivityForResult(IntentFactory.createNewPostIntent(0, null), REQUEST_NEW_POST);
    }

    /** Pull-to-refresh: the feed starts over from its newest posts. */
    @Override
    public void onPlaybackPaused() {
        loadFirstPage();
    }

    /** Whether the feed can still scroll up, so a pull scrolls rather than refreshes. */
    @Override
    public boolean isPlaying() {
        return canChildScrollUp();
    }

    @Override
    public void onPlaybackStopped() {
        // nothing runs in the feed on its own
    }

    /** The host's bar height: the feed starts below it. */
    @Override
    public void onProgressChanged(int offset) {
        topOffset = offset;
        if (postsAdapter != null) {
            postsAdapter.setTopPadding(offset);
        }
        if (loadingView != null) {
            loadingView.setTranslationY(offset / 2);
        }
    }

    // ---------------------------------------------------------------------------------------
    // PostsAdapter.Listener

    /** Whether the feed's list can still scroll up. */
    public boolean canChildScrollUp() {
        return recyclerView != null && recyclerView.canScrollVertically(-1);
    }

    @Override
    public void onLoadMore() {
        if (moreRequestTag != null || pageRequestTag != null || TextUtils.isEmpty(nextFrom)) {
            return;
        }
        setLoadingMoreVisible(true);
        moreRequestTag = requestPage(nextFrom);
    }

    @Override
    public boolean onPostClick(VKApiPost post) {
        startActivity(IntentFactory.postDetails(post));
        return true;
    }

    @Override
    public void openPost(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean openComments) {
        startActivity(IntentFactory.postView(post, authors, openComments, false));
    }

    @Override
    public void onCommentReply(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment parent) {
        Intent intent = IntentFactory.postView(post, authors, true, false);
        intent.putExtra("arg.EXTRA_PARENT_COMMENT", parent);
        startActivity(intent);
    }

    @Override
    public boolean onPostLongClick(VKApiPost post) {
        startCommunityPicker(post);
        return false;
    }

    @Override
    public boolean onRepostWithCommentClick(VKApiPost post) {
        repostWithComment(post);
        return true;
    }

    /**
     * Likes the post, or takes the like back; the row shows it at once. One at a time, so false
     * while one is in flight.
     */
    @Override
    public boolean onPostActionClick(VKApiPost post) {
        if (likeRequestTag != null) {
            return false;
        }
        // the row counts the like itself once this returns true; the server's answer corrects it
        likedPost = post;
        boolean like = !post.user_likes;
        likeRequestTag = like
                ? ApiRequests.addLike("post", post.owner_id, post.id, null, commandReceiver)
                : ApiRequests.deleteLike("post", post.owner_id, post.id, commandReceiver);
        return true;
    }

    private void setLiked(VKApiPost post, boolean liked) {
        if (post.user_likes != liked) {
            post.user_likes = liked;
            post.likes_count = Math.max(0, post.likes_count + (liked ? 1 : -1));
        }
        refreshPost(post);
    }

    private void refreshPost(VKApiPost post) {
        ArrayList<PostItem> list = new ArrayList<>(1);
        list.add(new PostItem(post, authors));
        postsAdapter.updatePosts(list);
    }

    /** Reposts the post; only one at a time, so false while one is in flight. */
    @Override
    public boolean onRepost(VKApiPost post) {
        if (repostRequestTag != null) {
            return false;
        }
        repostedPost = post;
        repostRequestTag = AttachmentHelper.repost(post, commandReceiver);
        return true;
    }

    @Override
    public void onAttachmentClick(VKApiPost post, VKAttachments.VKDrawableAttachment item) {
        AttachmentHelper.openAttachment(this, post, item);
    }

    @Override
    public void onUrlClick(String url) {
        startActivity(IntentFactory.url(url));
    }

    @Override
    public void onAlbumClick(VKApiPhotoAlbum album) {
        startActivity(IntentFactory.album(album));
    }

    @Override
    public void onDocumentClick(VKApiDocument document) {
        if (document.isGif()) {
            startActivity(IntentFactory.gif(document));
        } else {
            showDialog(AttachmentHelper.documentDialog(document), "tag.doc");
        }
    }

    @Override
    public void onVoteChanged(AddVoteCommand.VoteHolder votes, boolean multiple, ArrayList<Long> answerIds) {
        // the poll's own view sends the vote
    }

    @Override
    public void openChat(String title, String chatId, boolean isGroup) {
        Intent intent = IntentFactory.chat(getActivity(), title, chatId, isGroup, getStatusColor());
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void openLink(int ownerId, String aid, String hash) {
        startActivity(IntentFactory.link(ownerId, aid, hash, 0));
    }

    @Override
    public void openPlaylist(String owner, String id, String accessKey) {
        startActivity(IntentFactory.playlist(owner, id, accessKey));
    }

    @Override
    public void showMusicWarning(String playlistId) {
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(1002, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_riaa_warning),
                TheApp.getContext().getString(R.string.label_search), true, playlistId, 0);
        dialog.setCancelable(true);
        showDialog(dialog, "music_warning");
    }

    @Override
    public void onEditPost(int postId, VKApiPost post) {
        editedPost = post;
        startActivityForResult(IntentFactory.editPost(post, null), REQUEST_EDIT_POST);
    }

    @Override
    public void onPublishPost(int postId, VKApiPost post) {
        onEditPost(postId, post);
    }

    @Override
    public void onDeletePostClick(int postId, VKApiPost post) {
        deletePost(post.owner_id, post.id);
    }

    /** Asks first; the host hands the confirmed "owner_post" back to applySelection. */
    @Override
    public void confirmDeletePost(int postId, VKApiPost post) {
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(DIALOG_DELETE_POST, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_delete_post_warning),
                TheApp.getContext().getString(R.string.label_yes), true, post.getStringId(), 0);
        dialog.setCancelable(true);
        showDialog(dialog, "delete_dialog");
    }

    /** Offers the report reasons; the host hands the chosen one back to applyPreference. */
    @Override
    public void onReportPost(int postId, VKApiPost post) {
        reportedPost = post;
        ArrayList<String> reasons = new ArrayList<>();
        for (String reason : TheApp.getContext().getResources().getStringArray(R.array.news_report_reasons)) {
            reasons.add(reason);
        }
        DialogFragment dialog = ListDialogFragment.newInstanceWithoutImages(DIALOG_REPORT_POST,
                TheApp.getContext().getString(R.string.label_news_report_title), null, reasons, true);
        dialog.setCancelable(true);
        showDialog(dialog, "report_dialog");
    }

    @Override
    public void onPinToggle(int postId, VKApiPost post) {
        // posts are pinned on their wall, not in the news
    }

    @Override
    public void toggleFavorite(VKApiPost post) {
        showLoading();
        post.is_favorite = !post.is_favorite;
        favoritePost = post;
        favoriteTag = ApiRequests.setFavorite(post, commandReceiver);
    }

    @Override
    public void toggleFavoriteAlt(VKApiPost post) {
        showLoading();
        post.is_favorite = !post.is_favorite;
        favoritePost = post;
        favoriteTag = ApiRequests.setBookmark(post, commandReceiver);
    }

    /** A hashtag opens the search screen for it. */
    @Override
    public void searchTag(String tag, String owner) {
        startActivity(IntentFactory.createSearchIntent(tag.startsWith("#") ? tag : "#" + tag));
    }

    @Override
    public void onMarketClick(VKApiMarket entry) {
        startActivity(IntentFactory.market(entry));
    }

    @Override
    public void onMarketMenuClick(VKApiMarket entry, int id) {
        onMarketClick(entry);
    }

    @Override
    public void onMarketsClick() {
        // the news has no market block
    }

    @Override
    public void onCloseClick() {
        // the news has no close button
    }

    @Override
    public void onHeaderClick() {
        // the news has no owner header
    }

    @Override
    public void onMoreClick() {
        // the news has no owner header
    }

    @Override
    public void onMenuItemClick(int id) {
        // the news has no owner menu
    }

    @Override
    public void onOpenSettings() {
        // the news has no owner settings
    }

    @Override
    public void openOwnerList() {
        // the news belongs to no single owner
    }

    @Override
    public void openProfileInfo() {
        // the news belongs to no single owner
    }

    @Override
    public void showEditStatusDialog() {
        // the news shows no status
    }

    @Override
    public void onFilterChanged(int position) {
        // the host's spinner chooses the filter (setFilter)
    }

    @Override
    public void onPostEmpty(int postId, VKApiPost post) {
    }

    @Override
    public void onPostEmptyAction(int postId, VKApiPost post) {
    }

    @Override
    public void onEmptyAction() {
    }

    @Override
    public void onEmptyAction2() {
    }
}
