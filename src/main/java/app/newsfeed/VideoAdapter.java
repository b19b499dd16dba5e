package app.newsfeed;

import android.content.Context;

import com.vk.sdk.api.model.VKApiVideo;
import com.welvevik.reader.R;

import java.util.List;

import app.ui.fragment.RowsAdapter;
import image.ImageLoader;

/**
 * The rows of found videos (their preview and title): a tap plays the video, a long tap shows its
 * details. It keeps the paging of the search: the offset of the next page and the total found.
 */
public class VideoAdapter extends RowsAdapter<VKApiVideo> implements ItemAdapter {

    private int offset;
    private int total;

    /** The two flags are off in the one list that shows videos this way (the video search). */
    public VideoAdapter(Context context, final VideoClickListener listener, boolean selectable, boolean compact) {
        super(new Rows<VKApiVideo>() {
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
                listener.onPlayClick(video);
            }

            @Override
            public boolean onItemLongClick(VKApiVideo video) {
                listener.onInfoClick(video);
                return true;
            }
        }, ImageLoader.getInstance(context), R.drawable.bg_default_image);
    }

    public void appendItems(List<VKApiVideo> videos) {
        addItems(videos);
    }

    /** Forgets the videos and the paging, for a new search. */
    public void clear() {
        setItems(null);
        offset = 0;
        total = 0;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** Video rows are not selected: the search sets no selection mode. */
    @Override
    public void setSelectionMode(int mode) {
    }

    @Override
    public void setSelectedCount(int count) {
    }
}
