/*
 * Lists an owner's market, or one album of it, in a recycler list, with this fragment as the
 * RowsAdapter's source of titles, subtitles, images and taps. getMainRequestTag asks for the first
 * page at offset 0, and convertData flattens each answer into one list with albums ahead of items.
 * onDataLoaded replaces the rows and onMoreDataLoaded appends them. albumsShown is shared by
 * convertData and both request methods: the next offset is the row count less the albums, so album
 * rows never shift the item paging.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMarketAlbum;
import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VkApiMarketsWithAlbums;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.util.ArrayList;
import java.util.List;

import api.ApiRequests;
import app.newsfeed.BaseAdapter2;
import app.ui.fragment.RecyclerListFragment;
import app.ui.fragment.RowsAdapter;

/**
 * An owner's market, paged 30 items at a time: the whole market shows its albums above its items,
 * an album (albumId other than 0) only its items. A tap hands the album or the item to the host's
 * MarketListener.
 */
public class MarketsFragment extends RecyclerListFragment<VkApiMarketsWithAlbums> implements RowsAdapter.Rows<VKApiModel> {

    private static final int PAGE_SIZE = 30;

    private int ownerId;
    private int albumId;
    /**
     * Album rows at the head of the adapter; 0 until an answer with albums arrives.
     */
    private int albumsShown;

    /** What the host does with a tapped album or item. */
    public interface MarketListener {
        void onAlbumClick(VKApiMarketAlbum album);

        void onMarketClick(VKApiMarket market);
    }

    public static MarketsFragment newInstance(int ownerId, int albumId) {
        MarketsFragment fragment = new MarketsFragment();
        Bundle args = new Bundle();
        args.putInt("arg.owner_id", ownerId);
        args.putInt("arg.album_id", albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids come from the Bundle built by newInstance, so the fragment needs to be made
        // through it.
        ownerId = getArguments().getInt("arg.owner_id");
        albumId = getArguments().getInt("arg.album_id");
    }

    @SuppressWarnings("unchecked")
    private RowsAdapter<VKApiModel> rows() {
        // The cast holds because createAdapter always builds a RowsAdapter.
        return (RowsAdapter<VKApiModel>) adapter;
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new RowsAdapter<>(this, getImageLoader(), R.drawable.bg_default_image);
    }

    @Override
    protected List<?> getItems2() {
        return null;
    }

    /** The albums (on the first page) and the items; the total counts both. */
    @Override
    protected ArrayList<VKApiModel> convertData(VkApiMarketsWithAlbums data) {
        if (data == null) {
            return null;
        }
        ArrayList<VKApiModel> items = new ArrayList<>();
        if (data.getAlbums() != null) {
            items.addAll(data.getAlbums());
            // Only an answer that carries albums sets the count; one without them leaves it as it
            // was.
            albumsShown = data.getAlbums().size();
        }
        if (data.getMarkets() != null) {
            items.addAll(data.getMarkets());
            // Rows mix albums and items, so the total adds the albums to the server's item count:
            // 5 albums and 120 items give 125. With no markets in the answer, the total is left
            // unchanged.
            totalCount = albumsShown + data.getMarkets().getCount();
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded(Object data) {
        rows().setItems((List<VKApiModel>) data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMoreDataLoaded(Object data) {
        rows().addItems((List<VKApiModel>) data);
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        // A fresh load starts again at offset 0, so the album count from an earlier load is
        // dropped first.
        albumsShown = 0;
        return ApiRequests.getMarkets(ownerId, albumId, 0, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        // The offset counts items, not rows: with 5 album rows and 30 items shown, 35 - 5 gives
        // 30.
        return ApiRequests.getMarkets(ownerId, albumId, adapter.getItemCount() - albumsShown, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_markets_empty);
    }

    /** The FAB: the screen hides it, there is nothing to add. */
    @Override
    public void onPlaybackStarted() {
    }

    // rows

    @Override
    public String getTitle(VKApiModel item) {
        // Every row that is not an album is taken for a market item, the only other type
        // convertData adds.
        return item instanceof VKApiMarketAlbum ? ((VKApiMarketAlbum) item).title : ((VKApiMarket) item).title;
    }

    @Override
    public String getSubtitle(VKApiModel item) {
        return item instanceof VKApiMarketAlbum ? TheApp.getContext().getString(R.string.label_market_album) : null;
    }

    @Override
    public String getImageUrl(VKApiModel item) {
        return item instanceof VKApiMarket ? ((VKApiMarket) item).thumb_photo : null;
    }

    @Override
    public void onItemClick(VKApiModel item) {
        Activity activity = getActivity();
        // If the host is not a MarketListener, taps do nothing.
        if (activity instanceof MarketListener) {
            if (item instanceof VKApiMarketAlbum) {
                ((MarketListener) activity).onAlbumClick((VKApiMarketAlbum) item);
            } else {
                ((MarketListener) activity).onMarketClick((VKApiMarket) item);
            }
        }
    }

    @Override
    public boolean onItemLongClick(VKApiModel item) {
        return false;
    }
}
