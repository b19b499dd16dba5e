/*
 * Shows a scrolling list of posts for one owner, or for favorites, suggested, postponed or paged
 * posts depending on the type argument, and loads it twenty posts at a time. The factories store
 * everything in arguments; onCreate reads type, user and community, onAttach reads header metrics
 * and registers for delete and edit broadcasts, onCreateView inflates, and onActivityCreated
 * builds the adapters and requests the first page. Each request returns a tag string, and
 * showResult and onRequestFailed match the incoming guid against the stored tags to route the
 * answer. The offset, hasMore and totalPosts fields drive paging, and the authors map is shared by
 * every PostItem built here. Adapter callbacks open screens, show dialogs or start further tagged
 * requests.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.EditTextDialogFragment;
import app.dialog.MessageDialog;
import app.newsfeed.HeaderAdapter;
import app.newsfeed.PostItem;
import app.newsfeed.PostsAdapter;
import api.ApiRequests;
import api.IntentFactory;
import net.ApiRequest;
import util.AttachmentHelper;
import util.DisplayUtils;
import util.HeaderScrollCallback;
import util.Logger;
import settings.AppSettings;
import wall.WallHelper;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.BaseActivity;
import com.welvevik.vkfree.ui.BaseFabRefreshActivity;
import com.welvevik.vkfree.ui.BookmarkListFragment;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.HelperFactory;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiNews;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiPostsExtended;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the adapter's listener for post, header, menu and market actions; pendingPostRequest and
 * lastRepostedItem, read in the result handlers, are not declared here and so come from
 * RepostFragment.
 */
public class WallFragment extends RepostFragment implements PostsAdapter.Listener, BookmarkListFragment {

    private View rootView;
    private View loadingView;
    private View loadingMoreView;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private PostsAdapter postsAdapter;
    private HeaderAdapter wrapperAdapter;
    private LinearLayoutManager layoutManager;
    private int headerBarGap;
    /**
     * Zero means the current account: onActivityResult, openOwnerList and onDeletePostClick swap
     * in the signed-in user's id when it is zero.
     */
    private int ownerId;
    /**
     * Starts true and is set after each page to whether that page held any posts; onSearchResult
     * sets it false, which stops onLoadMore.
     */
    private boolean hasMore = true;
    /**
     * Holds the size of the last page received, not a total count for the wall.
     */
    private int totalPosts;
    /**
     * Number of posts already requested; zero means the first page, which shows the full-screen
     * loader and replaces the list, while any other value shows the footer loader and appends.
     */
    private int offset;
    /**
     * Every tag holds the guid of the latest request of its kind; starting another request of that
     * kind overwrites it, so a reply to the older one no longer matches any branch here.
     */
    private String postsRequestTag;
    private String newsRequestTag;
    private String searchRequestTag;
    private String deleteRequestTag;
    /**
     * Holds the tag of the repost started in onRepost; while it is non-null a second repost is
     * refused, and both result handlers clear it.
     */
    private String reportRequestTag;
    private String pinRequestTag;
    private String statusRequestTag;
    private String hidePostRequestTag;
    private String statusEditTag;
    private String attachTag;
    /**
     * Set by toggleFavoriteAlt through setBookmark; favoriteTagTwo is set by toggleFavorite
     * through setFavorite, and only the latter removes the item on success.
     */
    private String favoriteTag;
    private String favoriteTagTwo;
    private boolean isAdmin;
    /**
     * Users are keyed by their id and communities by their negated id, so a community 42 and a
     * user 42 never collide; filled from every page of results and by the put methods.
     */
    private HashMap<Integer, AuthorHolder> authors;
    /**
     * Mirrors wallFilter: 0 for "all", 1 for "owner"; onFilterChanged compares against it to skip
     * a reload when nothing changed.
     */
    private int filterType = 0;
    private String wallFilter = "all";
    /**
     * The host's header scroll offset, zero unless the host implements HeaderHost; it offsets the
     * scroll callback value and the first-page scroll position.
     */
    private int toolbarHeight;
    /**
     * The post most recently handed to a repost request, used to revert or update that post when
     * the reply arrives.
     */
    private VKApiPost pendingPost;
    /**
     * The post whose favorite flag was flipped before its request finished; a failure flips the
     * flag back, and a second toggle before then replaces this single slot.
     */
    private VKApiPost favoritePost;
    private VKApiUserFull user;
    private VKApiCommunityFull community;
    /**
     * Chooses the request in loadPosts: 0 the wall, 1 favorites, 2 suggested posts, 3 postponed
     * posts, 4 paged posts; it also chooses the layout and padding.
     */
    private int wallType = 0;
    /**
     * Taken from each page's suggests count; onCloseClick opens the suggestion screen instead of
     * closing when it is non-zero.
     */
    private int suggestsCount;
    /**
     * One-shot flag so the first-page scroll under the header happens once per fragment instance,
     * not on every refresh.
     */
    private boolean scrollToPinned = true;
    private WallHelper wallHelper;

    /**
     * Keeps the shown list in step with posts deleted or edited elsewhere in the app. Registered
     * in onAttach and unregistered in onDetach.
     */
    private BroadcastReceiver postReceiver = new BroadcastReceiver() {
        // Reads both ids with a default of zero, and for an edit replaces the matching row with a
        // fresh PostItem built against the current authors map.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // The action is assigned inside the condition, so an intent without an action is
            // ignored just like a null intent.
            if (intent == null || (action = intent.getAction()) == null) {
                return;
            }

            switch (action) {
                case "com.welvevik.vkfree.POST_DELETED": {
                    final int ownerId = intent.getIntExtra("com.welvevik.vkfree.EXTRA_OWNER_ID", 0);
                    final int postId = intent.getIntExtra("com.welvevik.vkfree.EXTRA_POST_ID", 0);
                    postsAdapter.removePost(ownerId, postId);
                    break;
                }
                case "com.welvevik.vkfree.POST_EDITED": {
                    // Wrapping the single edited post in a one-item list lets updatePosts replace
                    // the row that has the same post.
                    VKApiPost accepted = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_POST");
                    PostItem item = new PostItem(accepted, authors);
                    ArrayList<PostItem> list = new ArrayList<PostItem>(1);
                    list.add(item);
                    postsAdapter.updatePosts(list);
                    break;
                }
            }
        }
    };

    public WallFragment() {
    }

    /**
     * Builds a fragment with only owner and type; user and community stay null, so the
     * closed-profile and closed-community checks in loadPosts never stop it.
     */
    public static WallFragment newInstance(int ownerId, int type) {
        WallFragment wallFragment = new WallFragment();

        Bundle args = new Bundle();
        args.putInt("arg.ownerId", ownerId);
        args.putInt("arg.type", type);
        wallFragment.setArguments(args);
        return wallFragment;
    }

    /**
     * The isGroup flag is stored under "arg.is_group", which onActivityCreated reads back as
     * isCurrentUser for the adapter.
     */
    public static WallFragment newInstance2(int ownerId, boolean isAdmin, boolean isGroup, int type, VKApiCommunityFull community) {
        WallFragment wallFragment = new WallFragment();

        Bundle args = new Bundle();
        args.putInt("arg.ownerId", ownerId);
        args.putInt("arg.type", type);
        args.putBoolean("arg.is_admin", isAdmin);
        args.putBoolean("arg.is_group", isGroup);
        args.putParcelable("arg.community", community);
        wallFragment.setArguments(args);
        return wallFragment;
    }

    /**
     * Always uses type 0, the owner wall, and stores isCurrentUser under "arg.is_group"; the
     * community is parcelled so onCreate can read it back.
     */
    public static WallFragment newCommunityInstance(VKApiCommunityFull community, int ownerId, boolean isAdmin, boolean isCurrentUser, boolean showAds) {
        WallFragment wallFragment = new WallFragment();

        Bundle args = new Bundle();
        args.putInt("arg.ownerId", ownerId);
        args.putInt("arg.type", 0);
        args.putBoolean("arg.is_admin", isAdmin);
        args.putBoolean("arg.is_group", isCurrentUser);
        args.putBoolean("arg.show_ads", showAds);
        args.putBoolean("arg.is_community", true);
        args.putParcelable("arg.community", community);
        wallFragment.setArguments(args);
        return wallFragment;
    }

    /**
     * Same as the community factory but marks the owner as a user and parcels the user profile
     * instead.
     */
    public static WallFragment newUserInstance(VKApiUserFull user, int ownerId, boolean isAdmin, boolean isCurrentUser, boolean showAds) {
        WallFragment wallFragment = new WallFragment();

        Bundle args = new Bundle();
        args.putInt("arg.ownerId", ownerId);
        args.putInt("arg.type", 0);
        args.putBoolean("arg.is_admin", isAdmin);
        args.putBoolean("arg.is_group", isCurrentUser);
        args.putBoolean("arg.show_ads", showAds);
        args.putBoolean("arg.is_community", false);
        args.putParcelable("arg.user", user);
        wallFragment.setArguments(args);
        return wallFragment;
    }

    /**
     * Starts one page request of twenty posts for the current wallType and offset; the reply comes
     * back through showResult or onRequestFailed keyed by postsRequestTag.
     */
    private void loadPosts() {
        // A closed community the viewer has not joined gets no request at all; only the loading
        // state is cleared.
        if (community != null && community.is_closed == 1 && !community.is_member) {
            setLoading(false);
            return;
        }

        // Example: offset 0 hides the list behind the full-screen loader; offset 40 keeps the list
        // visible and shows the footer loader.
        if (offset == 0) {
            setLoading(true);
        } else {
            setLoadingMoreVisible(true);
        }

        switch (wallType) {
            case 0: {
                // A closed profile the viewer may not open shows the private-profile text instead
                // of requesting; this check applies only to the wall type.
                if (user != null && user.is_closed && !user.can_access_closed) {
                    setLoading(false);
                    showEmptyText(R.string.label_profile_user_private);
                    return;
                } else {
                    // The boolean asks for market data only when a community with a market object
                    // is shown; showResult passes that data to the adapter.
                    postsRequestTag = ApiRequests.getWall(ownerId, wallFilter,
                            (community != null && community.market != null), offset, 20, commandReceiver);
                }
                break;
            }

            case 1: {
                postsRequestTag = ApiRequests.getFavoritePosts(offset, 20, commandReceiver);
                break;
            }

            case 2: {
                postsRequestTag = ApiRequests.getWallFiltered(ownerId, "suggests", offset, 20, commandReceiver);
                break;
            }

            case 3: {
                postsRequestTag = ApiRequests.getWallFiltered(ownerId, "postponed", offset, 20, commandReceiver);
                break;
            }

            case 4: {
                postsRequestTag = ApiRequests.getPagedPosts(offset, 20, commandReceiver);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory methods always set arguments, which this relies on; user and community are
        // null when the factory used did not put them.
        wallType = this.getArguments().getInt("arg.type");
        user = this.getArguments().getParcelable("arg.user");
        community = this.getArguments().getParcelable("arg.community");
    }

    @Override
    public void onAttach(Activity activity) {
        // Without a HeaderHost the gap and toolbar height stay at zero, which skips the
        // translations and the first-page scroll later on.
        super.onAttach(activity);
        if (activity instanceof HeaderHost) {
            HeaderHost headerHost = (HeaderHost) activity;
            headerBarGap = headerHost.getHeaderBarGap();
            toolbarHeight = headerHost.getHeaderScrollOffset();
        }
        // Registered through the application context; onDetach unregisters the same receiver, so
        // each attach is paired with one detach.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TheApp.getContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvevik.vkfree.POST_DELETED");
        filter.addAction("com.welvevik.vkfree.POST_EDITED");

        bm.registerReceiver(postReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        // Only the wall type inflates the pull-to-refresh layout; the other layout may lack the
        // refresh view, which is why swipeRefresh is null-checked everywhere.
        rootView = inflater.inflate(
                wallType == 0 ? R.layout.fragment_list_pull_refresh : R.layout.fragment_list, container, false);

        loadingView = rootView.findViewById(R.id.loading);
        loadingMoreView = rootView.findViewById(R.id.loading_more);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.label_no_wall_posts);
        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the saved header gap and wall filter; filterType follows from the filter, for
        // example "owner" gives 1 and "all" gives 0.
        if (savedInstanceState != null) {
            headerBarGap = savedInstanceState.getInt("mHeaderBarGap");
            wallFilter = savedInstanceState.getString("mWallSpinnerSelection");
            filterType = TextUtils.equals(wallFilter, "owner") ? 1 : 0;
        }

        // Read after the instance state, so it always comes from the arguments and not from saved
        // state.
        ownerId = this.getArguments().getInt("arg.ownerId");

        // A fresh author map each time the view is built; put methods called before this point
        // would find it null.
        authors = new HashMap<Integer, AuthorHolder>();

        isAdmin = getArguments().getBoolean("arg.is_admin", false);
        // The current-user flag defaults to true when the factory did not store it.
        boolean isCurrentUser = getArguments().getBoolean("arg.is_group", true);
        postsAdapter = new PostsAdapter(getActivity(), headerBarGap,
                getImageLoader(), isAdmin, isCurrentUser, wallType, getDisplayOptions(), user, community);

        postsAdapter.setListener(this);

        // the wall itself needs no extra padding, the other lists keep room for the status bar
        int additionalPadding = DisplayUtils.getStatusBarHeight(getActivity());
        // Example with a 24px status bar and 48dp of 144px: type 1 and 4 get 168px, types 2 and 3
        // get 24px, and the wall gets 0, before the extra dimension below is added for all.
        switch (wallType) {
            case 1:
                additionalPadding += DisplayUtils.dpToPx(48);
                break;
            case 2:
            case 3:
                break;
            case 4:
                additionalPadding += DisplayUtils.dpToPx(48);
                break;
            default:
                additionalPadding = 0;
                break;
        }

        additionalPadding += getResources().getDimensionPixelSize(R.dimen.dialogs_padding_top_extra);
        postsAdapter.setTopPadding(additionalPadding);

        // Moves the loader down by half the space above the list so it looks centred in the
        // visible area; the wall uses the header gap, other lists the status bar plus 48dp.
        if (wallType == 0) {
            if (loadingView != null) {
                loadingView.setTranslationY(headerBarGap / 2);
            }
        } else {
            if (loadingView != null) {
                loadingView.setTranslationY((DisplayUtils.getStatusBarHeight(getActivity()) + DisplayUtils.dpToPx(48)) / 2);
            }
        }

        final boolean isCommunity = getArguments().getBoolean("arg.is_community", false);
        final boolean showAds = getArguments().getBoolean("arg.show_ads", false);

        // The helper is built for community or user walls and gets the wrapping adapter, not the
        // posts adapter itself.
        wallHelper = HelperFactory.createWallHelper((BaseActivity) getActivity(), isCommunity);

        // The recycler view shows the wrapper, which holds the posts adapter; lifecycle calls
        // below go to the wrapper.
        wrapperAdapter = new HeaderAdapter(getActivity(), postsAdapter);
        wallHelper.setAdapter(wrapperAdapter);

        recyclerView.setAdapter(wrapperAdapter);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // scrolledTotal sums dy since the listener was attached and is never reset. The host gets
        // it offset by its header's scroll offset when the list was attached.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int scrolledTotal;

            // Example: toolbarHeight 56 and three scrolls of 10, 20 and -5 pixels report 66, 86
            // and 81 to the host together with each dy.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolledTotal += dy;

                final Activity activity = getActivity();
                if (activity != null && activity instanceof HeaderScrollCallback) {
                    HeaderScrollCallback callback = (HeaderScrollCallback) activity;
                    callback.onHeaderScrolled(scrolledTotal + toolbarHeight, dy);
                }
            }
        });

        // Overrides the earlier loader translation when the host reports a gap; gap 200 and
        // toolbar 56 move both loader and empty text by 72 pixels.
        if (headerBarGap > 0) {
            loadingView.setTranslationY((headerBarGap - toolbarHeight) / 2);
            emptyText.setTranslationY((headerBarGap - toolbarHeight) / 2);
        }

        if (swipeRefresh != null) {
            // The refresh spinner starts below the header gap instead of at the top of the list.
            swipeRefresh.setProgressTranslationY(headerBarGap);
        }

        if (showAds) {
            wallHelper.enableAds();
        }

        // A re-created view gets a new, empty adapter, so loading starts again from the first page.
        offset = 0;
        // The first request of the view's life; its reply arrives in showResult with
        // postsRequestTag.
        loadPosts();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (swipeRefresh != null) {
            // Pull-to-refresh reloads from the first page; on a tablet layout inside a
            // ProfileActivity it also asks the activity to reload its wall data.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    offset = 0;
                    loadPosts();
                    if (TheApp.isTabletLayout()) {
                        final Activity activity = getActivity();
                        if (activity instanceof ProfileActivity) {
                            ((ProfileActivity) activity).loadWallData(false);
                        }
                    }
                }
            });
        }

        // The wrapper is paused in onPause and destroyed in onDestroy, so resume restarts what
        // pause stopped.
        if (wrapperAdapter != null) {
            wrapperAdapter.resume();
        }
        // No null check: wallHelper is built in onActivityCreated, which runs before the first
        // onResume.
        wallHelper.resume();
    }

    @Override
    public void onDestroy() {
        if (wrapperAdapter != null) {
            wrapperAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TheApp.getContext());
        bm.unregisterReceiver(postReceiver);

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (wrapperAdapter != null) {
            wrapperAdapter.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onActivityCreated, so the wall filter survives re-creation
        // while the list itself is reloaded.
        outState.putInt("mHeaderBarGap", headerBarGap);
        outState.putString("mWallSpinnerSelection", wallFilter);
    }

    @Override
    public boolean onPostLongClick(VKApiPost post) {
        // Long press opens the superclass's community picker for reposting; false is returned
        // either way.
        startCommunityPicker(post);
        return false;
    }

    @Override
    public boolean onRepostWithCommentClick(VKApiPost post) {
        repostWithComment(post);
        return true;
    }

    @Override
    public boolean onPostActionClick(VKApiPost post) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here; any other code or a cancelled result goes to
        // the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 0 comes from onEditPost: the edited post is fetched again by
            // "owner_post" id and merged into the list by the news branch of showResult.
            if (requestCode == 0) {
                int requestMode = -1;
                int postId = data.getIntExtra("id", 0);
                String postIds;
                // Example: ownerId -15 and post 7 give "-15_7" with mode -1; ownerId 0 uses the
                // signed-in user's id with mode 0.
                if (this.ownerId == 0) {
                    postIds = ApiRequests.getCurrentAccount().getUserId() + "_" + postId;
                    requestMode = 0;
                } else {
                    postIds = this.ownerId + "_" + postId;
                }
                ArrayList<String> posts = new ArrayList<String>(1);
                posts.add(postIds);
                newsRequestTag = ApiRequests.getPostsById(requestMode, posts, commandReceiver);
                return;

            } else if (requestCode == 1) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                }

                onPlaybackPaused();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfirm(int id, Object extra) {
        // 1101 hands the chosen item to the attachment helper; -10006 is the id of the status
        // dialog from showEditStatusDialog, and a user status is sent with community id 0.
        if (id == 1101) {
            attachTag = AttachmentHelper.attach(extra, this);
        } else if (id == -10006) {
            showLoading();
            statusEditTag = ApiRequests.setStatus(
                    (String) extra, (community != null ? community.id : 0), commandReceiver);
        } else {
            super.onConfirm(id, extra);
        }
    }

    /**
     * The list becomes invisible rather than gone while loading, and the refresh spinners of the
     * layout and host are always stopped, whatever the argument.
     */
    @Override
    protected void setLoading(final boolean loading) {
        View contentView = recyclerView;

        if (contentView != null) {
            contentView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        final Activity activity = getActivity();
        if (activity != null && activity instanceof BaseFabRefreshActivity) {
            ((BaseFabRefreshActivity) activity).stopRefreshing();
        }
    }

    protected void setLoadingMoreVisible(final boolean visible) {
        if (loadingMoreView != null) {
            loadingMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showEmptyText(int id) {
        emptyText.setText(id);

        // An adapter count of zero or one shows the text, so a list with one adapter item still
        // counts as empty.
        if (postsAdapter.getItemCount() <= 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    protected void showNoPosts() {
        showEmptyText(R.string.label_no_wall_posts);
    }

    /**
     * Reports whether the list is scrolled away from its top: the wall asks the view directly,
     * other lists treat any first fully visible position other than 0, including none, as
     * scrolled; otherwise a first child clipped at its top also counts.
     */
    private boolean canScrollUp() {
        if (wallType == 0) {
            if (recyclerView.canScrollVertically(-1)) {
                return true;
            }
        } else {
            if (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                return true;
            }
        }
        if (recyclerView.getLayoutManager().getChildCount() == 0) {
            return false;
        }
        // Reuses one Rect instead of allocating on each check; a positive top means part of the
        // first child is hidden above the list.
        recyclerView.getLayoutManager().getChildAt(0).getLocalVisibleRect(visibleRect);
        return (visibleRect.top > 0);
    }

    private Rect visibleRect = new Rect();

    @Override
    public boolean isPlaying() {
        // Answers with the scroll state of the list, true when it is not at its top.
        return canScrollUp();
    }

    @Override
    public boolean onPostClick(VKApiPost post) {
        startActivity(IntentFactory.postDetails(post));
        return true;
    }

    @Override
    public void onUrlClick(String url) {
        startActivity(IntentFactory.url(url));
    }

    @Override
    public void onAlbumClick(VKApiPhotoAlbum album) {
        final Intent intent = IntentFactory.album(album);
        startActivity(intent);
    }

    @Override
    public void onDocumentClick(VKApiDocument document) {
        // GIF documents open their own screen; every other document gets a dialog under the
        // "tag.doc" tag.
        if (document.isGif()) {
            Intent intent = IntentFactory.gif(document);
            startActivity(intent);
        } else {
            DialogFragment dlg = AttachmentHelper.documentDialog(document);
            showDialog(dlg, "tag.doc");
        }
    }

    @Override
    public void onVoteChanged(AddVoteCommand.VoteHolder votes, boolean multiple, ArrayList<Long> answerIds) {
    }

    @Override
    public void openChat(String title, String chatId, boolean isGroup) {
        // The factory may return null, in which case nothing opens.
        final Intent intent = IntentFactory.chat(getActivity(), title, chatId, isGroup, getStatusColor());
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void openLink(int ownerId, String aid, String hash) {
        // Passes the community id only when the viewer administers the shown community, otherwise
        // 0.
        final Intent intent =
                IntentFactory.link(
                        ownerId, aid, hash, (community != null && community.is_admin) ? community.getId() : 0);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void openOwnerList() {
        // A closed profile the viewer may not open does nothing; an ownerId of 0 is replaced by
        // the stored user id, and the current filter decides whether only owner posts are shown.
        if (user != null && user.is_closed && !user.can_access_closed) {
            return;
        }

        int id = ownerId;
        if (id == 0) {
            id = Integer.parseInt(AppSettings.getUserId());
        }
        boolean ownerOnly = TextUtils.equals(wallFilter, "owner");
        Intent intent = IntentFactory.ownerWall(id, ownerOnly);
        startActivity(intent);
    }

    @Override
    public void openProfileInfo() {
        startActivity(IntentFactory.profileInfo(user, community));
    }

    @Override
    public void openPost(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean openComments) {
        final Intent intent = IntentFactory.postView(post, authors, openComments, true);
        startActivity(intent);
    }

    @Override
    public boolean onRepost(VKApiPost post) {
        // Only one repost runs at a time: returns true when it started, false while an earlier one
        // is still pending.
        if (reportRequestTag == null) {
            pendingPost = post;
            reportRequestTag = AttachmentHelper.repost(post, commandReceiver);

            return true;
        }
        return false;
    }

    @Override
    public void onRequestFailed(String requestGuid, ExceptionWithErrorCode ex, ApiRequest<?> apiRequest) {
        // The page request is checked first; these particular error codes show the closed-wall
        // text instead of the superclass's error handling.
        if (StringUtils.areEqual(postsRequestTag, requestGuid)) { //loadPosts
            setLoading(false);
            setLoadingMoreVisible(false);

            if (ex != null && (ex.getErrorType() == 16 && ex.getApiErrorCode() == 15)) {
                showEmptyText(R.string.label_wall_closed);
            } else {
                super.onRequestFailed(requestGuid, ex, apiRequest);
            }
            return;
        } else if (TextUtils.equals(searchRequestTag, requestGuid)
                || TextUtils.equals(deleteRequestTag, requestGuid)
                || TextUtils.equals(pinRequestTag, requestGuid)
                || TextUtils.equals(statusRequestTag, requestGuid)
                || TextUtils.equals(hidePostRequestTag, requestGuid)) {
            hideProgressDialog();
        } else if (TextUtils.equals(reportRequestTag, requestGuid)) {
            reportRequestTag = null;
            postsAdapter.revertPost(pendingPost);
            return;
        } else if (TextUtils.equals(pendingPostRequest, requestGuid)) {
            pendingPostRequest = null;
            if (lastRepostedItem instanceof VKApiPost) {
                postsAdapter.revertRepost((VKApiPost) lastRepostedItem);
            }
            return;
        } else if (TextUtils.equals(newsRequestTag, requestGuid)) {
            newsRequestTag = null;
            return;
        } else if (StringUtils.areEqual(statusEditTag, requestGuid)) {
            hideProgressDialog();
            return;
        } else if (StringUtils.areEqual(attachTag, requestGuid)) {
            hideProgressDialog();
            return;
        } else if (StringUtils.areEqual(favoriteTag, requestGuid)
                || StringUtils.areEqual(favoriteTagTwo, requestGuid)) {
            if (favoritePost != null) {
                favoritePost.is_favorite = !favoritePost.is_favorite;
                favoritePost = null;
                postsAdapter.notifyDataSetChanged();
            }
            hideProgressDialog();
            return;
        }

        super.onRequestFailed(requestGuid, ex, apiRequest);
    }

    @Override
    public void onOpenSettings() {
        final Activity activity = getActivity();
        // Only a ProfileActivity host can open settings; other hosts ignore the call.
        if (activity != null && activity instanceof ProfileActivity) {
            ProfileActivity pa = (ProfileActivity) activity;
            pa.openSettings();
        }
    }

    @Override
    public void onMarketMenuClick(VKApiMarket entry, int id) {
        onMarketClick(entry);
    }

    @Override
    public void onMarketClick(VKApiMarket entry) {
        startActivity(IntentFactory.market(entry));
    }

    @Override
    public void onMarketsClick() {
        // Opens the market list for the shown owner with the markets label as title.
        startActivity(IntentFactory.markets(ownerId, 0, getString(R.string.label_markets)));
    }

    @Override
    public void onMenuItemClick(int id) {
        // Works on a local copy of the profile; a closed profile blocks every menu entry.
        VKApiUserFull user = this.user;
        if (user != null && user.is_closed && !user.can_access_closed) {
            return;
        }

        // Ids 0, 1, 6 and 7 need a user and ids 2 and 9 need a community; the rest pick whichever
        // is present.
        switch (id) {
            case 0: {
                startActivity(IntentFactory.friends(String.valueOf(user.id)));
                break;
            }
            case 1: {
                startActivity(IntentFactory.followers(String.valueOf(user.id)));
                break;
            }
            case 2: {
                startActivity(IntentFactory.members(community.id, community.is_admin));
                break;
            }
            case 3:
            case 8: {
                if (community != null) {
                    startActivity(IntentFactory.communityPhotos(community));
                } else {
                    startActivity(IntentFactory.userPhotos(user.id));
                }
                break;
            }
            case 4: {
                // Communities are addressed with their negated id, so community 42 opens the list
                // of owner -42.
                int listOwnerId = (community != null) ? -community.id : user.id;
                startActivity(IntentFactory.videos(listOwnerId));
                break;
            }
            case 5: {
                int listOwnerId = (community != null) ? -community.id : user.id;
                startActivity(IntentFactory.audios(listOwnerId));
                break;
            }
            case 6: {
                startActivity(IntentFactory.groups(user.id));
                break;
            }
            case 7: {
                startActivity(IntentFactory.gifts(user.id));
                break;
            }
            case 9: {
                startActivity(IntentFactory.communityContacts(community.id, community));
                break;
            }
            case 10: {
                if (community != null) {
                    startActivity(IntentFactory.documents(-community.id));
                } else {
                    startActivity(IntentFactory.documents(user.id));
                }
                break;
            }
        }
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

    /** The floating button: a new post on this wall. */
    @Override
    public void onPlaybackStarted() {
        startActivity(IntentFactory.createNewPostIntent(ownerId, community));
    }

    @Override
    public void onPlaybackPaused() {
        // Returns early before onActivityCreated has built the adapter, since onActivityResult and
        // onFilterChanged also call this; otherwise the list reloads from the first page.
        if (postsAdapter == null) {
            return;
        }
        offset = 0;
        loadPosts();
    }

    @Override
    public void onPlaybackStopped() {
        // Reloads from the first page with no adapter check.
        offset = 0;
        loadPosts();
    }

    @Override
    public void toggleFavorite(VKApiPost post) {
        showLoading();
        // The flag flips before the request; a failure flips it back, and success in the favorites
        // list removes the row.
        post.is_favorite = !post.is_favorite;
        favoritePost = post;
        favoriteTagTwo = ApiRequests.setFavorite(post, commandReceiver);
    }

    @Override
    public void toggleFavoriteAlt(VKApiPost post) {
        showLoading();
        // Same optimistic flip, but through the bookmark request, whose success only closes the
        // progress dialog.
        post.is_favorite = !post.is_favorite;
        favoritePost = post;
        favoriteTag = ApiRequests.setBookmark(post, commandReceiver);
    }

    @Override
    public void searchTag(String tag, String owner) {
        ArrayList<String> hashtags = new ArrayList<String>(1);
        hashtags.add(tag);

        showLoading();
        // The reply replaces the whole list in onSearchResult and disables paging.
        searchRequestTag = ApiRequests.searchHashtags(hashtags, owner, commandReceiver);
    }

    @Override
    public void onLoadMore() {
        Logger.trace(32);
        // The next page is requested while hasMore is true. Example: pages of 20, 20 and 5 posts
        // each keep it true, so a fourth request at offset 60 follows; once it returns no posts,
        // paging stops.
        if (offset + 20 < totalPosts - 1 || hasMore) {
            offset = offset + 20;
            loadPosts();
        }
    }

    @Override
    public void onCloseClick() {
        final Activity activity = getActivity();
        // Inside a ProfileActivity the screen closes when there are no suggestions, otherwise the
        // suggestion list opens; any other host is finished with RESULT_OK.
        if (activity != null) {
            if (activity instanceof ProfileActivity) {
                if (suggestsCount == 0) {
                    ((ProfileActivity) activity).closeScreen();
                } else {
                    ((ProfileActivity) activity).openSuggests(isAdmin);
                }
                return;
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public void onAttachmentClick(VKApiPost post, VKAttachments.VKDrawableAttachment item) {
        AttachmentHelper.openAttachment(this, post, item);
    }

    @Override
    public void onCommentReply(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment parent) {
        // Opens the post with its comments and passes the comment being replied to as an extra.
        final Intent intent = IntentFactory.postView(post, authors, true, false);
        intent.putExtra("arg.EXTRA_PARENT_COMMENT", parent);
        startActivity(intent);
    }

    @Override
    public void onEditPost(int postId, VKApiPost post) {
        final Intent intent = IntentFactory.editPost(post, community);
        // Request code 0 makes onActivityResult fetch the edited post again.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onPublishPost(int postId, VKApiPost post) {
        // In the postponed list the post is published at once and its row removed on success;
        // elsewhere the edit screen opens with request code 1.
        if (wallType == 3) {
            showLoading();
            hidePostRequestTag = ApiRequests.publishPostponed(post, commandReceiver);
        } else {
            startActivityForResult(IntentFactory.editPost(post, community), 1);
        }
    }

    @Override
    public void onDeletePostClick(int postId, VKApiPost post) {
        int owner = ownerId;
        // Zero means the signed-in user's own wall, so the stored user id is used as the owner.
        if (owner == 0) {
            owner = Integer.parseInt(AppSettings.getUserId());
        }
        deletePost(owner, post.id);
    }

    public void deletePost(int owner, int id) {
        showLoading();

        // On success showResult splits the returned "owner_post" id and removes that row.
        deleteRequestTag = ApiRequests.deletePost(owner, id, commandReceiver);
    }

    @Override
    public void confirmDeletePost(int postId, VKApiPost post) {
        // Dialog id 911 carries the post's string id; onConfirm here does not handle that id, so
        // the confirmation goes to the superclass.
        DialogFragment dialog = MessageDialog.newInstanceFull(911, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_delete_post_warning),
                TheApp.getContext().getString(R.string.label_yes), true, post.getStringId(), 0,
                TheApp.getContext().getString(R.string.label_no));
        dialog.setCancelable(true);
        showDialog(dialog, "delete_dialog");
    }

    @Override
    public void onReportPost(int postId, VKApiPost post) {
        // The report dialog uses id 910, which onConfirm here also leaves to the superclass.
        DialogFragment dialog = AttachmentHelper.reportDialog(post, 910);
        showDialog(dialog, "report_dialog");
    }

    @Override
    public void onPinToggle(int postId, VKApiPost post) {
        showLoading();
        // Unpinning stores its tag in statusRequestTag and pinning in pinRequestTag; showResult
        // picks the message from whichever tag matched, then reloads.
        if (post.is_pinned) {
            statusRequestTag = ApiRequests.unpinPost(post.owner_id, post.id, commandReceiver);
        } else {
            pinRequestTag = ApiRequests.pinPost(post.owner_id, post.id, commandReceiver);
        }
    }

    @Override
    public void onHeaderClick() {
        // The host must be a ProfileActivity; any other host makes this cast throw.
        final ProfileActivity activity = (ProfileActivity) getActivity();
        if (activity != null) {
            // A shown user opens user info; otherwise community info is shown.
            if (user != null) {
                activity.showUserInfo();
            } else {
                activity.showCommunityInfo();
            }
        }
    }

    @Override
    public void onMoreClick() {
        final ProfileActivity activity = (ProfileActivity) getActivity();
        if (activity != null) {
            activity.showMore();
        }
    }

    @Override
    public void showEditStatusDialog() {
        // Shown only when the adapter allows status editing; id -10006 routes the confirmed text
        // to the setStatus branch of onConfirm.
        if (postsAdapter != null && postsAdapter.canEditStatus()) {
            DialogFragment dialog = EditTextDialogFragment.newInstance(
                    -10006, TheApp.getContext().getString(R.string.label_edit_status),
                    null, TheApp.getContext().getString(R.string.label_hint_enter_status),
                    postsAdapter.getStatus(), false);
            dialog.setCancelable(true);
            showDialog(dialog, "edit_dialog");
        }
    }

    @Override
    public void openPlaylist(String owner, String id, String accessKey) {
        startActivity(IntentFactory.playlist(owner, id, accessKey));
    }

    @Override
    public void showMusicWarning(String playlistId) {
        // Id 1002 is not handled in onConfirm here, so the answer goes to the superclass with the
        // playlist id as extra.
        DialogFragment d = MessageDialog.newInstanceWithCancel(1002, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_riaa_warning),
                TheApp.getContext().getString(R.string.label_search),
                true, playlistId, 0);
        d.setCancelable(true);
        showDialog(d, "music_warning");
    }

    @Override
    public void onProgressChanged(int topMargin) {
        if (loadingView != null) {
            // The cast requires both views to sit in a RelativeLayout; each gets the same top
            // margin.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            loadingView.setLayoutParams(layoutParams);
        }
        if (emptyText != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyText.getLayoutParams();
            layoutParams.topMargin = topMargin;
            emptyText.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onFilterChanged(int position) {
        // Position 0 means all posts and any other position means owner posts; picking the current
        // position does not reload.
        if (filterType == position) {
            return;
        }
        filterType = position;
        wallFilter = (position == 0) ? "all" : "owner";
        onPlaybackPaused();
    }

    public void updateCommunity(VKApiCommunityFull community) {
        if (postsAdapter != null) {
            // Before the adapter exists the call has no effect and the field keeps its old value;
            // afterwards only adapter position 1 is redrawn.
            this.community = community;
            postsAdapter.setOwner(user, community);
            postsAdapter.notifyItemChanged(1);
        }
    }

    public void updateUser(VKApiUserFull user) {
        if (postsAdapter != null) {
            // Same rule as updateCommunity: ignored until the adapter is built.
            this.user = user;
            postsAdapter.setOwner(user, community);
            postsAdapter.notifyItemChanged(1);
        }
    }

    public void putUserAuthor(VKApiUserFull owner) {
        // Needs the authors map from onActivityCreated; users go in under their id, and the whole
        // list is redrawn.
        AuthorHolder author = new AuthorHolder(owner);
        authors.put(owner.id, author);
        if (postsAdapter != null) {
            postsAdapter.notifyDataSetChanged();
        }
    }

    public void putCommunityAuthor(VKApiCommunityFull owner) {
        AuthorHolder author = new AuthorHolder(owner);
        // Communities go in under their negated id, matching the keys used for page results.
        authors.put(-owner.id, author);
        if (postsAdapter != null) {
            postsAdapter.notifyDataSetChanged();
        }
    }

    /** The posts the hashtag search found take the wall list's place. */
    private void onSearchResult(Object extra) {
        // Groups are read only when profiles are present; the list is replaced with zero suggested
        // and postponed counts.
        hideProgressDialog();
        VKApiPostsExtended data = (VKApiPostsExtended) extra;
        ArrayList<PostItem> posts = new ArrayList<PostItem>();
        if (data.profiles != null) {
            for (VKApiUserFull owner : data.profiles) {
                authors.put(owner.id, new AuthorHolder(owner));
            }
            for (VKApiCommunityFull owner : data.groups) {
                authors.put(-owner.id, new AuthorHolder(owner));
            }
        }
        for (VKApiPost entry : data.items) {
            posts.add(new PostItem(entry, authors));
        }
        hasMore = false;
        postsAdapter.setPosts(posts, 0, 0);
        showNoPosts();
    }

    @Override
    public void showResult(String requestGuid, Object extra) {
        // Page results register authors before building items, so every PostItem can resolve
        // authors from this page and earlier ones.
        if (TextUtils.equals(postsRequestTag, requestGuid)) {
            ArrayList<PostItem> posts = new ArrayList<PostItem>();
            VKApiPostsExtended data = (VKApiPostsExtended) extra;

            if (data.profiles != null) {
                for (VKApiUserFull owner : data.profiles) {
                    AuthorHolder author = new AuthorHolder(owner);
                    authors.put(owner.id, author);
                }
                for (VKApiCommunityFull owner : data.groups) {
                    AuthorHolder author = new AuthorHolder(owner);
                    authors.put(-owner.id, author);
                }
            }
            for (VKApiPost entry : data.items) {
                PostItem post = new PostItem(entry, authors);
                posts.add(post);
            }

            // Example: a page of 20 posts sets totalPosts 20 and hasMore true; an empty page sets
            // 0 and false.
            totalPosts = data.items.size();
            hasMore = totalPosts > 0;
            suggestsCount = data.suggests;

            postsAdapter.setMarkets(data.markets);

            final Activity activity = getActivity();
            // Only phone layouts tell a ProfileActivity whether markets exist.
            if (!TheApp.isTabletLayout() && activity != null && activity instanceof ProfileActivity) {
                ProfileActivity pa = (ProfileActivity) activity;
                pa.setHasMarkets((data.markets != null && data.markets.size() > 0));
            }

            // Later pages append with the new counts; the first page replaces the list and clears
            // the full-screen loader.
            if (offset > 0) {
                postsAdapter.addPosts(posts, data.suggests, data.postponed);

                setLoadingMoreVisible(false);
            } else {
                postsAdapter.setPosts(posts, data.suggests, data.postponed);

                // Runs only once per fragment instance. It shifts the first item up by the header's
                // scroll offset so the list starts where the header stands.
                if (toolbarHeight > 0 && scrollToPinned) {
                    scrollToPinned = false;
                    layoutManager.scrollToPositionWithOffset(0, -toolbarHeight);
                }

                setLoading(false);
            }
            // Runs after every page so the empty text follows the adapter's current count.
            showNoPosts();

        } else if (TextUtils.equals(newsRequestTag, requestGuid)) {
            // Reply to the refetch in onActivityResult; it carries the edited post, merged into
            // the existing rows.
            newsRequestTag = null;
            ArrayList<PostItem> posts = new ArrayList<PostItem>();
            VKApiNews data = (VKApiNews) extra;
            for (VKApiPost entry : data.items) {
                PostItem post = new PostItem(entry, authors);
                posts.add(post);
            }

            postsAdapter.updatePosts(posts);
        } else if (TextUtils.equals(searchRequestTag, requestGuid)) {
            onSearchResult(extra);
        } else if (TextUtils.equals(deleteRequestTag, requestGuid)) {
            if (extra != null) {
                // The reply is an "owner_post" string: "-15_7" removes post 7 of owner -15, and
                // the host is marked OK.
                final String[] ids = ((String) extra).split("_");
                final int ownerId = Integer.parseInt(ids[0]);
                final int postId = Integer.parseInt(ids[1]);

                postsAdapter.removePost(ownerId, postId);
                hideProgressDialog();

                showNoPosts();

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                }
            }
        } else if (TextUtils.equals(hidePostRequestTag, requestGuid)) {
            if (extra != null) {
                // The reply is an Integer passed straight to removeItem; the host is marked OK as
                // well.
                postsAdapter.removeItem((Integer) extra);
                hideProgressDialog();

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                }
            }
        } else if (TextUtils.equals(reportRequestTag, requestGuid)) {
            reportRequestTag = null;
            // The integer reply goes to the adapter together with the post stored when the repost
            // began.
            if (extra != null) {
                postsAdapter.updatePost(pendingPost, (Integer) extra);
            }
        } else if (TextUtils.equals(pendingPostRequest, requestGuid)) {
            pendingPostRequest = null;
            if (extra != null && lastRepostedItem instanceof VKApiPost) {
                postsAdapter.updateRepost((VKApiPost) lastRepostedItem, (Integer) extra);
            }
        } else if (TextUtils.equals(pinRequestTag, requestGuid)
                || TextUtils.equals(statusRequestTag, requestGuid)) {
            hideProgressDialog();

            final Activity activity = getActivity();
            if (activity != null) {
                // The host must be a BaseFabRefreshActivity; it shows the pinned or unpinned
                // message and its refresh indicator while the list reloads from the first page.
                final Integer postId = (Integer) extra;

                BaseFabRefreshActivity act = ((BaseFabRefreshActivity) activity);
                String message = TheApp.getContext().getString(
                        TextUtils.equals(pinRequestTag, requestGuid)
                                ? R.string.post_pinned : R.string.post_unpinned);
                act.showMessage(message);

                act.showRefreshing();
                offset = 0;
                loadPosts();
            }
        } else if (StringUtils.areEqual(statusEditTag, requestGuid)) {
            final String status = (String) extra;
            if (status != null) {
                // The new status goes to the community when one is shown, otherwise to the user;
                // the redraw is posted to run after the current pass.
                if (community != null) {
                    community.status = status;
                } else {
                    user.status = status;
                }
                loadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        postsAdapter.notifyDataSetChanged();
                    }
                });
            }
            hideProgressDialog();
        } else if (StringUtils.areEqual(attachTag, requestGuid)
                || StringUtils.areEqual(favoriteTag, requestGuid)) {
            hideProgressDialog();
        } else if (StringUtils.areEqual(favoriteTagTwo, requestGuid)) {
            // Only the favorites list drops the row, since a post removed from favorites no longer
            // belongs there.
            if (extra != null && wallType == 1) {
                postsAdapter.removeItem((Integer) extra);
            }
            hideProgressDialog();
        } else {
            // Any guid not matched above belongs to the superclass.
            super.showResult(requestGuid, extra);
        }
    }
}
