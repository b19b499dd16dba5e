package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.vk.sdk.api.model.VKApiPhoto;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import util.UrlResolver;

/**
 * A grid of photo previews. Position 0 is an empty header as tall as the header bar gap, so the
 * first row starts below a header that lies over the list (GridLayoutManagerWithHeader gives it the
 * whole row); the photos follow, one square cell each. When the last row is shown the listener is
 * asked once for more photos, and again only after more have arrived. Image loads go through the
 * screen's Glide request manager, which pauses while the list flings and while the adapter is
 * paused.
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        /** pos is the photo's index among the photos (the header not counted). */
        void onPhotoClick(VKApiPhoto photo, int pos, ImageView view);

        void onLoadMore();
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PHOTO = 1;

    private final int headerBarGap;
    private final int columns;
    private final List<VKApiPhoto> photos = new ArrayList<>();
    private RequestManager requests;
    private Listener listener;

    /** The photo count at the last load-more request; -1 when none was made for this list. */
    private int loadMoreRequestedAt = -1;
    private boolean paused;
    private boolean scrollPaused;

    public PhotoAdapter(Context context, int headerBarGap, int columns) {
        this.headerBarGap = headerBarGap;
        this.columns = Math.max(1, columns);
        this.requests = Glide.with(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Replaces the photos shown. */
    public void setItems(List<VKApiPhoto> items) {
        photos.clear();
        photos.addAll(items);
        loadMoreRequestedAt = -1;
        notifyDataSetChanged();
    }

    /** Appends a further page of photos. */
    public void addItems(List<VKApiPhoto> items) {
        int start = photos.size();
        photos.addAll(items);
        notifyItemRangeInserted(start + 1, items.size());
    }

    public void clear() {
        photos.clear();
        loadMoreRequestedAt = -1;
        notifyDataSetChanged();
    }

    /**
     * Removes the photo with p's owner and id. Returns false when the list does not hold it.
     */
    public boolean removePhoto(VKApiPhoto p) {
        for (int i = 0; i < photos.size(); i++) {
            VKApiPhoto photo = photos.get(i);
            if (photo.id == p.id && photo.owner_id == p.owner_id) {
                photos.remove(i);
                notifyItemRemoved(i + 1);
                return true;
            }
        }
        return false;
    }

    /** Takes the RecyclerView's scroll state: loading pauses while it flings (settles). */
    public void setScrollState(int state) {
        scrollPaused = state == RecyclerView.SCROLL_STATE_SETTLING;
        updateRequests();
    }

    public void pause() {
        paused = true;
        updateRequests();
    }

    public void resume() {
        paused = false;
        updateRequests();
    }

    /** Lets go of the listener and the photos; the adapter shows nothing afterwards. */
    public void destroy() {
        listener = null;
        photos.clear();
        if (requests != null) {
            // The request manager is the screen's; leave it running for the screen's other images.
            requests.resumeRequests();
            requests = null;
        }
        notifyDataSetChanged();
    }

    private void updateRequests() {
        if (requests == null) {
            return;
        }
        if (paused || scrollPaused) {
            requests.pauseRequests();
        } else {
            requests.resumeRequests();
        }
    }

    @Override
    public int getItemCount() {
        return photos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View header = new View(parent.getContext());
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerBarGap));
            return new HeaderHolder(header);
        }
        SquareImageView image = new SquareImageView(parent.getContext(), null);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoHolder(image);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof PhotoHolder)) {
            return;
        }
        final PhotoHolder photoHolder = (PhotoHolder) holder;
        final VKApiPhoto photo = photos.get(position - 1);
        if (requests != null) {
            requests.load(UrlResolver.getPreviewUrl(photo))
                    .placeholder(R.drawable.bg_default_image)
                    .error(R.drawable.bg_default_image)
                    .centerCrop()
                    .into(photoHolder.image);
        }
        photoHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = photoHolder.getAdapterPosition() - 1;
                if (listener != null && index >= 0 && index < photos.size()) {
                    listener.onPhotoClick(photos.get(index), index, photoHolder.image);
                }
            }
        });

        // The last row is on screen: ask once per list size for the next page.
        if (position > photos.size() - columns && listener != null && loadMoreRequestedAt != photos.size()) {
            loadMoreRequestedAt = photos.size();
            final Listener l = listener;
            // Posted, so the fragment's request does not run in the middle of a layout pass.
            photoHolder.image.post(new Runnable() {
                @Override
                public void run() {
                    l.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof PhotoHolder && requests != null) {
            requests.clear(((PhotoHolder) holder).image);
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        PhotoHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
