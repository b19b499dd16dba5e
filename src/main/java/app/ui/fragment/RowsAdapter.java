/*
 * Shows a list of items of one type as plain rows, each with a title, an optional subtitle and an
 * image, and hands every choice of content and every tap to the Rows callback given at
 * construction. setItems replaces the whole list, addItems appends to it and remove drops one
 * item; each sends the matching change notice. getItems returns the adapter's own list, so a
 * caller that changes it must also call a notify method, or the rows will be stale.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.List;

import app.newsfeed.BaseAdapter2;
import image.ImageLoader;

/**
 * The rows of the plain lists (documents, videos, links, market items, topics, stories): an image,
 * a title and a subtitle per item, with a tap and a long tap reported to the list's screen.
 */
public class RowsAdapter<T> extends BaseAdapter2<RowsAdapter.RowHolder> {

    /** What one item shows and what a tap on it does. */
    public interface Rows<T> {
        String getTitle(T item);

        /** The second line, or null for none. */
        String getSubtitle(T item);

        /** The image's URL, or null for the placeholder alone. */
        String getImageUrl(T item);

        void onItemClick(T item);

        /** A long tap; returns whether it was handled. */
        boolean onItemLongClick(T item);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        RowHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
        }
    }

    private final ArrayList<T> items = new ArrayList<>();
    private final Rows<T> rows;
    private final ImageLoader imageLoader;
    /**
     * The drawable resource passed to the image loader, or set directly on the image when there is
     * no loader.
     */
    private final int placeholder;

    public RowsAdapter(Rows<T> rows, ImageLoader imageLoader, int placeholder) {
        this.rows = rows;
        this.imageLoader = imageLoader;
        this.placeholder = placeholder;
    }

    /**
     * A null list just clears the rows. The notice covers every row, because any of them may have
     * changed.
     */
    public void setItems(List<? extends T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * start is the old size: with 5 items and 3 added, rows 5 to 7 are reported as inserted. A
     * null or empty list returns with no notice.
     */
    public void addItems(List<? extends T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * indexOf compares with equals, so only the first equal item is removed; an absent item
     * changes nothing.
     */
    public void remove(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plain_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The item is final so the listeners capture the item bound now. They are set again on
        // each bind, because holders are reused for other positions.
        final T item = items.get(position);
        holder.title.setText(rows.getTitle(item));
        String subtitle = rows.getSubtitle(item);
        holder.subtitle.setText(subtitle);
        // A null or empty subtitle is hidden, so the title stands alone.
        holder.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // Without a loader the URL is never asked for and the placeholder alone is shown.
        if (imageLoader != null) {
            imageLoader.loadImage(rows.getImageUrl(item), holder.image, placeholder);
        } else {
            holder.image.setImageResource(placeholder);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rows.onItemClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long tap unhandled, so the view does not consume it.
                return rows.onItemLongClick(item);
            }
        });
    }
}
