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

/**
 * A list of links, paged 30 at a time from the network. Type TYPE_BOOKMARKS (the bookmarks
 * screen's link tab) lists the links the user bookmarked; a community's list shows the links it
 * was given. A tap opens the link.
 */
public class LinkListFragment extends RowsListFragment<VKList<VKApiLink>, VKApiLink> {

    /** The links the user bookmarked. */
    public static final int TYPE_BOOKMARKS = 1;

    private static final int PAGE_SIZE = 30;

    private int type;
    private ArrayList<VKApiLink> links;

    /** The host that keeps a community's links hears of them once they are shown. */
    public interface LinksListener {
        void onLinksReceived(VKList<VKApiLink> links);
    }

    /** A community's links (type 0), as the community holds them. */
    public static LinkListFragment newInstance(int groupId, VKList<VKApiLink> links, boolean editable) {
        LinkListFragment fragment = newInstance(0);
        fragment.getArguments().putParcelableArrayList("arg.links", links != null ? new ArrayList<>(links) : null);
        return fragment;
    }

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
        links = getArguments().getParcelableArrayList("arg.links");
    }

    @Override
    protected List<?> getItems2() {
        return links;
    }

    @Override
    protected void onDataLoaded(Object data) {
        super.onDataLoaded(data);
        if (links != null && getActivity() instanceof LinksListener) {
            ((LinksListener) getActivity()).onLinksReceived(new VKList<>(links));
        }
    }

    /** Only the bookmarked links have a source; another type asks for nothing and shows none. */
    @Override
    protected String requestPage(int offset) {
        if (type != TYPE_BOOKMARKS) {
            setLoading(false);
            return null;
        }
        return ApiRequests.getFaveLinks(offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_links);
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
}
