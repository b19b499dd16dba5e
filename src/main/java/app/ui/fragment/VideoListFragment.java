package app.ui.fragment;

import android.os.Bundle;

import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKVideoArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.util.ArrayList;
import java.util.List;

import api.ApiRequests;
import app.newsfeed.BaseAdapter2;

/**
 * The videos the user bookmarked (the bookmarks screen's video tab), paged 30 at a time from the
 * network. A tap plays the video.
 */
public class VideoListFragment extends RecyclerListFragment<VKVideoArray> implements RowsAdapter.Rows<VKApiVideo> {

    private static final int PAGE_SIZE = 30;

    public static VideoListFragment newInstance() {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private RowsAdapter<VKApiVideo> rows() {
        return (RowsAdapter<VKApiVideo>) adapter;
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
    protected ArrayList<VKApiVideo> convertData(VKVideoArray data) {
        return data == null ? null : new ArrayList<>(data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded(Object data) {
        rows().setItems((List<VKApiVideo>) data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMoreDataLoaded(Object moreData) {
        rows().addItems((List<VKApiVideo>) moreData);
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return ApiRequests.getFaveVideos(0, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        return ApiRequests.getFaveVideos(adapter.getItemCount(), PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_fave_videos_empty);
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    /** The FAB: the screens that show this list (videos, bookmarks) hide it, so it has nothing to add. */
    @Override
    public void onPlaybackStarted() {
    }

    // rows

    @Override
    public String getTitle(VKApiVideo video) {
        return video.title;
    }

    @Override
    public String getSubtitle(VKApiVideo video) {
        return null;
    }

    @Override
    public String getImageUrl(VKApiVideo video) {
        return video.photo_320;
    }

    @Override
    public void onItemClick(VKApiVideo video) {
        handleVideo(video);
    }

    @Override
    public boolean onItemLongClick(VKApiVideo video) {
        return false;
    }
}
