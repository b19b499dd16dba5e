package com.welvevik.vkfree.ui.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import app.newsfeed.BaseAdapter2;
import image.ImageLoader;

/**
 * Rows of pages a user follows, communities and people alike (list_item_community): photo, name
 * and, with subtitles on, the kind of community. A tap or a long tap goes to the callback.
 */
public class CommunityAdapter extends BaseAdapter2<CommunityAdapter.RowHolder> {

    public interface Callback {
        void onCommunityClick(CommunityHolder holder);

        void onCommunityLongClick(CommunityHolder holder);
    }

    /** The screen's side of the same callback. */
    public interface CommunityListener extends Callback {
    }

    /** One row: a community (type GROUP, PAGE or EVENT) or a person (type -1). */
    public static class CommunityHolder {
        public final int id;
        public final String name;
        public final String photo;
        public final int type;

        public CommunityHolder(VKApiCommunityFull community) {
            id = community.id;
            name = community.name;
            photo = community.photo_100 != null ? community.photo_100 : community.photo_50;
            type = community.type;
        }

        public CommunityHolder(VKApiUserFull user) {
            id = user.id;
            name = user.full_name;
            photo = user.photo_100 != null ? user.photo_100 : user.photo_50;
            type = -1;
        }
    }

    private final Context context;
    private final Callback callback;
    private final boolean showSubtitle;
    private final List<CommunityHolder> items = new ArrayList<>();

    public CommunityAdapter(Context context, Callback callback, boolean showSubtitle) {
        this.context = context;
        this.callback = callback;
        this.showSubtitle = showSubtitle;
    }

    public void setItems(List<CommunityHolder> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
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
        row.item = item;
        row.name.setText(item.name);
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
            view.findViewById(R.id.community_action).setVisibility(View.GONE);
            view.setOnClickListener(v -> {
                if (item != null && callback != null) {
                    callback.onCommunityClick(item);
                }
            });
            view.setOnLongClickListener(v -> {
                if (item != null && callback != null) {
                    callback.onCommunityLongClick(item);
                }
                return true;
            });
        }
    }
}
