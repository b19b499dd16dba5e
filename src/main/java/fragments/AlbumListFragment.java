/*
 * Lists the video albums of the owner given to newInstance, fifty per request, with each album's
 * title and a plural count of its videos. The base list calls requestPage for each offset and
 * keeps the tag it returns. After each loaded page, the total is passed to the host activity
 * through onItemRemove when the host implements ItemActionListener. A tap starts the album's video
 * screen.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiVideoAlbum;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;
import api.IntentFactory;
import app.ui.fragment.ItemActionListener;
import app.ui.fragment.RowsListFragment;

/**
 * The video albums of one owner (the albums tab of the videos screen), paged from the network. A
 * tap opens the album's videos; the number of albums goes to the host's tab title.
 */
public class AlbumListFragment extends RowsListFragment<VKList<VKApiVideoAlbum>, VKApiVideoAlbum> {

    private static final int PAGE_SIZE = 50;

    private int ownerId;

    public static AlbumListFragment newInstance(int ownerId) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putInt("arg.owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Owner 0 when the argument is missing.
        ownerId = getArguments().getInt("arg.owner_id", 0);
    }

    @Override
    protected String requestPage(int offset) {
        return ApiRequests.getVideoAlbums(ownerId, offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_video_albums_empty);
    }

    @Override
    protected void onDataLoaded(Object data) {
        super.onDataLoaded(data);
        // the host shows the count in the tab's title
        Activity activity = getActivity();
        if (activity instanceof ItemActionListener) {
            ((ItemActionListener) activity).onItemRemove(Math.max(totalCount, 0));
        }
    }

    // rows

    @Override
    public String getTitle(VKApiVideoAlbum album) {
        return album.title;
    }

    @Override
    public String getSubtitle(VKApiVideoAlbum album) {
        return TheApp.getContext().getResources().getQuantityString(R.plurals.video_count, album.count, album.count);
    }

    @Override
    public String getImageUrl(VKApiVideoAlbum album) {
        // Albums carry no image here; each row gets a null URL.
        return null;
    }

    @Override
    public void onItemClick(VKApiVideoAlbum album) {
        startActivity(IntentFactory.videoAlbumIntent(album.owner_id, album.id, album.title));
    }
}
