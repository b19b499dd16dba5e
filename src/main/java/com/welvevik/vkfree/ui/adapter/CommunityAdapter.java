/*
 * Holds a list of CommunityHolder rows, each one a community or a person, and binds them into
 * list_item_community views. Rows are built from API community or user objects or from a cached
 * cursor row. setItems replaces the list, addItems appends to it, addSorted appends and re-sorts
 * by event start, and updateCommunity swaps a changed community in place. Each RowHolder remembers
 * the holder last bound to it, and its tap and long-tap listeners pass that holder to the
 * Callback.
 */
package com.welvevik.vkfree.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.reader.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.newsfeed.BaseAdapter2;
import image.ImageLoader;
import util.EventStartComparator;

/**
 * Rows of pages a user follows, communities and people alike (list_item_community): photo, name
 * and, with subtitles on, the kind of community. A tap or a long tap goes to the callback.
 */
public class CommunityAdapter extends BaseAdapter2<CommunityAdapter.RowHolder> {

    public interface Callback {
        void onCommunityClick(CommunityHolder holder);

        void onCommunityLongClick(CommunityHolder holder);
    }

    /** The same callback under the names a list of the user's communities gives it. */
    public interface ItemListener extends Callback {
        void onItemClick(CommunityHolder holder);

        void onItemLongClick(CommunityHolder holder);

        /**
         * These defaults route the Callback methods the adapter calls to onItemClick and
         * onItemLongClick, so an implementer writes only those two.
         */
        @Override
        default void onCommunityClick(CommunityHolder holder) {
            onItemClick(holder);
        }

        @Override
        default void onCommunityLongClick(CommunityHolder holder) {
            onItemLongClick(holder);
        }
    }

    /** The screen's side of the same callback. */
    public interface CommunityListener extends Callback {
    }

    /** One row: a community (type GROUP, PAGE or EVENT) or a person (type -1). */
    public static class CommunityHolder {
        public final int id;
        public final String name;
        public final String photo;
        /**
         * The community type as the API gives it, or -1 for a person; -1 is what hides the
         * subtitle and keeps updateCommunity away from the row.
         */
        public final int type;
        /** An event's start, in seconds. */
        public final long startDate;

        public CommunityHolder(VKApiCommunityFull community) {
            id = community.id;
            name = community.name;
            // Prefers photo_100, then photo_50; null if neither is set.
            photo = community.photo_100 != null ? community.photo_100 : community.photo_50;
            type = community.type;
            startDate = community.start_date;
        }

        /** A row of the communities cache, whose data is the API's community object. */
        public CommunityHolder(Cursor cursor) {
            // getColumnIndexOrThrow throws if the cursor has no data column. Text that fails to
            // parse yields a row built from an empty community object instead of an exception.
            this(parse(cursor.getString(cursor.getColumnIndexOrThrow("data"))));
        }

        private static VKApiCommunityFull parse(String data) {
            try {
                return new VKApiCommunityFull().parse(new JSONObject(data));
            } catch (Exception e) {
                return new VKApiCommunityFull();
            }
        }

        public CommunityHolder(VKApiUserFull user) {
            id = user.id;
            // A person's id is stored as given, in the same field and number space that
            // communities use.
            name = user.full_name;
            photo = user.photo_100 != null ? user.photo_100 : user.photo_50;
            type = -1;
            startDate = 0;
        }
    }

    private final Context context;
    private final Callback callback;
    private final boolean showSubtitle;
    /**
     * The adapter's own copy: setItems and addItems copy the given elements in, so later changes
     * to a caller's list do not reach the rows.
     */
    private final List<CommunityHolder> items = new ArrayList<>();

    public CommunityAdapter(Context context, Callback callback, boolean showSubtitle) {
        this.context = context;
        this.callback = callback;
        this.showSubtitle = showSubtitle;
    }

    public void setItems(List<CommunityHolder> data) {
        items.clear();
        // A null list just empties the adapter; addItems, by contrast, needs a list.
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<CommunityHolder> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    /** Adds an event in the order of EventStartComparator (now: the time in seconds). */
    public void addSorted(CommunityHolder holder, long now) {
        // Appends, then re-sorts the whole list with a comparator built for now, and redraws every
        // row because any position may shift.
        items.add(holder);
        Collections.sort(items, new EventStartComparator(now));
        notifyDataSetChanged();
    }

    /** Shows the community's new name and photo in its row. */
    public void updateCommunity(VKApiCommunityFull community) {
        for (int i = 0; i < items.size(); i++) {
            // The type check keeps person rows out. A user and a community can share an id here
            // because community ids are not negated; with user 42 and community 42, only the
            // community row is replaced. Every match is replaced, not just the first.
            if (items.get(i).id == community.id && items.get(i).type != -1) {
                items.set(i, new CommunityHolder(community));
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.list_item_community, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder row, int position) {
        CommunityHolder item = items.get(position);
        // Holders are reused while scrolling, so the row's item is updated at each bind, and the
        // click listeners read it at tap time.
        row.item = item;
        row.name.setText(item.name);
        // The subtitle shows only when enabled and the row is a community; PAGE and EVENT get
        // their own labels, and every other type gets the group label.
        row.subtitle.setVisibility(showSubtitle && item.type != -1 ? View.VISIBLE : View.GONE);
        if (showSubtitle && item.type != -1) {
            row.subtitle.setText(item.type == VKApiCommunity.Type.PAGE ? R.string.label_community_page
                    : item.type == VKApiCommunity.Type.EVENT ? R.string.label_community_event : R.string.label_community_group);
        }
        ImageLoader.getInstance(context).displayImage(item.photo, row.photo, R.drawable.bg_default_image);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView subtitle;
        CommunityHolder item;

        RowHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.community_photo);
            name = view.findViewById(R.id.community_name);
            subtitle = view.findViewById(R.id.community_subtitle);
            // The row's action view is hidden for every row of this adapter.
            view.findViewById(R.id.community_action).setVisibility(View.GONE);
            view.setOnClickListener(v -> {
                // item is null until the first bind, and callback may be null; in either case the
                // tap does nothing.
                if (item != null && callback != null) {
                    callback.onCommunityClick(item);
                }
            });
            view.setOnLongClickListener(v -> {
                if (item != null && callback != null) {
                    callback.onCommunityLongClick(item);
                }
                // Consumes the long tap even when no callback is set, so no ordinary click follows
                // it.
                return true;
            });
        }
    }
}
