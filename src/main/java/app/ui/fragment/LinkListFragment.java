package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.util.ArrayList;
import java.util.List;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.BaseAdapter2;

/**
 * A list of links, paged 30 at a time from the network. Type TYPE_BOOKMARKS (the bookmarks
 * screen's link tab) lists the links the user bookmarked. A tap opens the link.
 */
public class LinkListFragment extends RecyclerListFragment<VKList<VKApiLink>> implements RowsAdapter.Rows<VKApiLink> {

    /** The links the user bookmarked. */
    public static final int TYPE_BOOKMARKS = 1;

    private static final int PAGE_SIZE = 30;

    private int type;

    public static LinkListFragment newInstance(int type) {
        LinkListFragment fragment = new LinkListFragment();
        Bundle args = new Bundle();
        args.putInt("arg.type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt("arg.type", TYPE_BOOKMARKS);
    }

    @SuppressWarnings("unchecked")
    private RowsAdapter<VKApiLink> rows() {
        return (RowsAdapter<VKApiLink>) adapter;
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new RowsAdapter<>(this, getImageLoader(), R.drawable.bg_default_image);
    }

    @Override
    protected List<?> getItems2() {
        // nothing is kept locally
        return null;
    }

    @Override
    protected ArrayList<VKApiLink> convertData(VKList<VKApiLink> data) {
        return data == null ? null : new ArrayList<>(data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded(Object data) {
        rows().setItems((List<VKApiLink>) data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMoreDataLoaded(Object moreData) {
        rows().addItems((List<VKApiLink>) moreData);
    }

    /** Only the bookmarked links have a source; another type asks for nothing and shows none. */
    private String requestPage(int offset) {
        if (type != TYPE_BOOKMARKS) {
            setLoading(false);
            return null;
        }
        return ApiRequests.getFaveLinks(offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return requestPage(0);
    }

    @Override
    protected String getMoreRequestTag() {
        return requestPage(adapter.getItemCount());
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_links);
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    /** The FAB: a list of links has no action for it (as BaseListFragment's lists). */
    @Override
    public void onPlaybackStarted() {
    }

    // rows

    @Override
    public String getTitle(VKApiLink link) {
        return link.title;
    }

    @Override
    public String getSubtitle(VKApiLink link) {
        return link.url;
    }

    @Override
    public String getImageUrl(VKApiLink link) {
        return null;
    }

    @Override
    public void onItemClick(VKApiLink link) {
        Intent intent = IntentFactory.linkIntent(getActivity(), link.title, link.url, getStatusColor());
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(VKApiLink link) {
        return false;
    }
}
