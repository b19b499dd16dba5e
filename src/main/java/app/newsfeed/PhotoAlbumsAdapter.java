/*
 * Feeds a grid RecyclerView from two lists. Position 0 is the top row, positions 1 to n are the
 * special albums in the order they were added, and the remaining positions index the regular
 * albums, offset by firstAlbumPosition(). Each mutator edits a list and then notifies the adapter,
 * so positions read afterwards use the new counts. Holders keep their last bound item in a field,
 * so click listeners set once at creation report the current item to the AlbumsListener, which may
 * be null.
 */
package app.newsfeed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKPhotoArray;
import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import image.ImageLoader;
import util.DisplayUtils;

/**
 * An owner's photo albums, laid out for a grid with full-width header rows. The first row leaves
 * room for the screen's header (headerGap) and holds the "create album" button; then each special
 * album (all photos, wall photos, ...) is a full-width row with its title and a strip of its first
 * photos; then the regular albums follow, one grid cell each with cover, title and photo count.
 * The rows before the grid are exactly 1 + the number of special albums.
 */
public class PhotoAlbumsAdapter extends BaseAdapter2<RecyclerView.ViewHolder> {

    /**
     * onCreateViewHolder treats any view type other than TOP and SPECIAL as a regular album.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_SPECIAL = 1;
    private static final int TYPE_ALBUM = 2;

    /** How many photos a special album's strip shows at most. */
    private static final int STRIP_SIZE = 10;

    /**
     * Pairs an album with the photos its strip shows; photos may be null, which bind turns into an
     * empty strip.
     */
    private static class SpecialAlbum {
        final VKApiPhotoAlbum album;
        final VKPhotoArray photos;

        SpecialAlbum(VKApiPhotoAlbum album, VKPhotoArray photos) {
            this.album = album;
            this.photos = photos;
        }
    }

    private final FragmentActivity activity;
    private final int headerGap;
    private final AlbumsOwner.AlbumsListener listener;
    private final int gridSize;
    private final List<SpecialAlbum> specialAlbums = new ArrayList<>();
    private final List<VKApiPhotoAlbum> albums = new ArrayList<>();

    public PhotoAlbumsAdapter(FragmentActivity activity, int headerGap, AlbumsOwner.AlbumsListener listener, int gridSize) {
        this.activity = activity;
        this.headerGap = headerGap;
        this.listener = listener;
        // Clamped to at least 1 because AlbumHolder divides the screen width by it.
        this.gridSize = Math.max(1, gridSize);
    }

    // ---- content

    /** Replaces the regular albums. */
    public void setItems(List<VKApiPhotoAlbum> list) {
        albums.clear();
        // A null list leaves the regular albums empty rather than failing.
        if (list != null) {
            albums.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearSpecialAlbums() {
        specialAlbums.clear();
        notifyDataSetChanged();
    }

    /** Adds a special album row after the ones added before, showing the given photos. */
    public void addSpecialAlbum(VKApiPhotoAlbum album, VKPhotoArray photos) {
        // Every special row added pushes all regular albums down one position, so the whole set is
        // notified.
        specialAlbums.add(new SpecialAlbum(album, photos));
        notifyDataSetChanged();
    }

    /**
     * Shows the album among the regular ones: an album with the same id is replaced in place,
     * a new one goes first.
     */
    public void addAlbum(VKApiPhotoAlbum album) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).id == album.id) {
                albums.set(i, album);
                // Regular album index i sits after the top row and the special rows; with two
                // special albums, index 0 is position 3.
                notifyItemChanged(firstAlbumPosition() + i);
                return;
            }
        }
        addCreatedAlbum(album);
    }

    /** A just created album goes first among the regular albums. */
    public void addCreatedAlbum(VKApiPhotoAlbum album) {
        // Nothing here checks for an album with the same id; addAlbum does that check before
        // calling this. Earlier albums shift by one, which the single insert notification covers.
        albums.add(0, album);
        notifyItemInserted(firstAlbumPosition());
    }

    /** Removes the regular album with the same id. */
    public void removeAlbum(VKApiPhotoAlbum album) {
        for (Iterator<VKApiPhotoAlbum> i = albums.iterator(); i.hasNext(); ) {
            // Ids are compared as values; only the first match is removed, and nothing is notified
            // when there is no match.
            if (i.next().id == album.id) {
                i.remove();
                notifyDataSetChanged();
                return;
            }
        }
    }

    /** The grid's scroll state; the same as {@link #setScrollState}. */
    public void onScrollStateChanged(int newState) {
        setScrollState(newState);
    }

    // ---- RecyclerView.Adapter

    private int firstAlbumPosition() {
        // One top row plus one row per special album; with three special albums the first regular
        // album is at position 4.
        return 1 + specialAlbums.size();
    }

    @Override
    public int getItemCount() {
        // With both lists empty the count is still 1, the top row.
        return firstAlbumPosition() + albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOP;
        }
        // With no special albums firstAlbumPosition() is 1, so every position from 1 on is a
        // regular album.
        return position < firstAlbumPosition() ? TYPE_SPECIAL : TYPE_ALBUM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case TYPE_TOP:
                return new TopHolder(inflater.inflate(R.layout.list_item_albums_header, parent, false));
            case TYPE_SPECIAL:
                return new SpecialHolder(inflater.inflate(R.layout.list_item_album_special, parent, false));
            default:
                return new AlbumHolder(inflater.inflate(R.layout.list_item_album, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The top row is skipped because its gap and click are set once in its constructor.
        // Special rows start at position 1, hence position - 1.
        if (holder instanceof SpecialHolder) {
            ((SpecialHolder) holder).bind(specialAlbums.get(position - 1));
        } else if (holder instanceof AlbumHolder) {
            ((AlbumHolder) holder).bind(albums.get(position - firstAlbumPosition()));
        }
    }

    private static String coverOf(VKApiPhotoAlbum album) {
        // Null when the album has no photo.
        return album.photo != null ? album.photo.getImageUrlByTypeEqualOrLowerThan('x') : null;
    }

    private String countOf(VKApiPhotoAlbum album) {
        // album.size both selects the plural form and fills the format, so 5 prints as 5 with the
        // matching wording.
        return activity.getResources().getQuantityString(R.plurals.album_photos, album.size, album.size);
    }

    private class TopHolder extends RecyclerView.ViewHolder {
        TopHolder(View view) {
            super(view);
            // The gap height comes from headerGap once, at creation, and reserves room under the
            // screen's header.
            View gap = view.findViewById(R.id.albums_header_gap);
            ViewGroup.LayoutParams lp = gap.getLayoutParams();
            lp.height = headerGap;
            gap.setLayoutParams(lp);
            view.findViewById(R.id.albums_create).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPlaybackStarted();
                    }
                }
            });
        }
    }

    private class SpecialHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView count;
        private final LinearLayout strip;
        private SpecialAlbum item;

        SpecialHolder(View view) {
            super(view);
            title = view.findViewById(R.id.album_special_title);
            count = view.findViewById(R.id.album_special_count);
            strip = view.findViewById(R.id.album_special_photos);
            view.findViewById(R.id.album_special_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is null until the first bind. The first strip thumb is passed as the
                    // view to open from, or null when the strip is empty.
                    if (item != null && listener != null) {
                        View first = strip.getChildAt(0);
                        listener.onAlbumClick(item.album, first instanceof ImageView ? (ImageView) first : null);
                    }
                }
            });
        }

        void bind(final SpecialAlbum item) {
            this.item = item;
            title.setText(item.album.title);
            count.setText(countOf(item.album));

            // Holders are recycled, so the strip is rebuilt on each bind; old thumbs and their
            // listeners are dropped.
            strip.removeAllViews();
            int size = activity.getResources().getDimensionPixelSize(R.dimen.album_strip_photo_size);
            int spacing = activity.getResources().getDimensionPixelSize(R.dimen.photos_list_spacing);
            // At most STRIP_SIZE thumbs: 25 photos give 10, and null photos give 0.
            int shown = item.photos != null ? Math.min(STRIP_SIZE, item.photos.size()) : 0;
            for (int i = 0; i < shown; i++) {
                // Final copies let the click listener report this thumb's photo and its index,
                // which is the same in the strip and in item.photos.
                final int index = i;
                final VKApiPhoto photo = item.photos.get(i);
                final ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                // Every thumb, the last included, gets the right margin.
                lp.rightMargin = spacing;
                strip.addView(thumb, lp);
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPhotoClick(item.album, photo, index, thumb);
                        }
                    }
                });
                // A photo without src passes a null URL, leaving the placeholder drawable to the
                // loader.
                String url = photo.src != null ? photo.src.getImageUrlByTypeEqualOrLowerThan('m') : null;
                ImageLoader.getInstance(activity).displayImage(url, thumb, R.drawable.bg_default_image);
            }
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder {
        private final ImageView cover;
        private final TextView title;
        private final TextView count;
        private VKApiPhotoAlbum album;

        AlbumHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.album_cover);
            title = view.findViewById(R.id.album_title);
            count = view.findViewById(R.id.album_count);

            // square covers: one column of the grid wide
            int side = DisplayUtils.getScreenWidth() / gridSize;
            ViewGroup.LayoutParams lp = cover.getLayoutParams();
            lp.height = side;
            cover.setLayoutParams(lp);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // album is null until the first bind, so early taps are ignored.
                    if (album != null && listener != null) {
                        listener.onAlbumClick(album, cover);
                    }
                }
            });
        }

        void bind(VKApiPhotoAlbum album) {
            this.album = album;
            title.setText(album.title);
            count.setText(countOf(album));
            ImageLoader.getInstance(activity).displayImage(coverOf(album), cover, R.drawable.bg_default_image);
        }
    }
}
