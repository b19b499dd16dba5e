package app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKVideoArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;

/**
 * The videos the user bookmarked (the bookmarks screen's video tab), or an owner's videos, of one
 * album or all (the videos screens, whose title gets their number), paged 30 at a time from the
 * network. A tap plays the video.
 */
public class VideoListFragment extends RowsListFragment<VKVideoArray, VKApiVideo> {

    private static final int PAGE_SIZE = 30;

    public static VideoListFragment newInstance() {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /** All the owner's videos. */
    public static VideoListFragment newInstance(int ownerId) {
        return newInstance(ownerId, Integer.MIN_VALUE);
    }

    /** The owner's videos of one album; Integer.MIN_VALUE for all. */
    public static VideoListFragment newInstance(int ownerId, int albumId) {
        VideoListFragment fragment = newInstance();
        fragment.getArguments().putInt("arg.owner_id", ownerId);
        fragment.getArguments().putInt("arg.album_id", albumId);
        return fragment;
    }

    private boolean isBookmarks() {
        return !getArguments().containsKey("arg.owner_id");
    }

    @Override
    protected String requestPage(int offset) {
        if (isBookmarks()) {
            return ApiRequests.getFaveVideos(offset, PAGE_SIZE, commandReceiver);
        }
        return ApiRequests.getVideos(getArguments().getInt("arg.owner_id"), getArguments().getInt("arg.album_id"),
                offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(isBookmarks() ? R.string.label_fave_videos_empty : R.string.label_videos_empty);
    }

    @Override
    protected void onDataLoaded(Object data) {
        super.onDataLoaded(data);
        // the videos screen shows the count in its tab's title
        Activity activity = getActivity();
        if (activity instanceof ItemActionListener) {
            ((ItemActionListener) activity).onItemRestore(Math.max(totalCount, 0));
        }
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
