package app.ui.fragment;

import android.os.Bundle;

import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKVideoArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;

/**
 * The videos the user bookmarked (the bookmarks screen's video tab), paged 30 at a time from the
 * network. A tap plays the video.
 */
public class VideoListFragment extends RowsListFragment<VKVideoArray, VKApiVideo> {

    private static final int PAGE_SIZE = 30;

    public static VideoListFragment newInstance() {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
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

    // rows

    @Override
    public String getTitle(VKApiVideo video) {
        return video.title;
    }

    @Override
    public String getImageUrl(VKApiVideo video) {
        return video.photo_320;
    }

    @Override
    public void onItemClick(VKApiVideo video) {
        handleVideo(video);
    }
}
