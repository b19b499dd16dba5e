package app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMarketAlbum;
import com.vk.sdk.api.model.VKMarketArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;

/**
 * The market items the user bookmarked (the bookmarks screen's market tab), paged 30 at a time
 * from the network. A tap hands the item to the host's MarketListener.
 */
public class MarketListFragment extends RowsListFragment<VKMarketArray, VKApiMarket> {

    private static final int PAGE_SIZE = 30;

    /** What the host does with a picked item or album. */
    public interface MarketListener {
        void onMarketSelected(VKApiMarket market);

        void onAlbumSelected(VKApiMarketAlbum album);
    }

    /** The factory, as Kotlin callers reach it (MarketListFragment.Companion.newInstance()). */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public MarketListFragment newInstance() {
            MarketListFragment fragment = new MarketListFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return ApiRequests.getFaveMarkets(0, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        return ApiRequests.getFaveMarkets(adapter.getItemCount(), PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_fave_markets_empty);
    }

    // rows

    @Override
    public String getTitle(VKApiMarket market) {
        return market.title;
    }

    @Override
    public String getImageUrl(VKApiMarket market) {
        return market.thumb_photo;
    }

    @Override
    public void onItemClick(VKApiMarket market) {
        Activity activity = getActivity();
        if (activity instanceof MarketListener) {
            ((MarketListener) activity).onMarketSelected(market);
        }
    }
}
