package app.newsfeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker grid of the emoticon keyboard. {@link StickerItem} is one sticker of it, which the
 * keyboard hands to the screen when the user picks it.
 */
public class StickerGridItems extends BaseAdapter {

    /** One sticker: its id is what a message sends for it. */
    public static class StickerItem {
        public int id;
        public String title;
        public String previewUrl;
        public String imageUrl;
        public boolean available;
    }

    private final Context context;
    private List<StickerItem> items = new ArrayList<>();

    public StickerGridItems(Context context) {
        this.context = context;
    }

    public void setItems(List<StickerItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StickerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    /** The sticker's preview; one the user may not send is dimmed. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        StickerItem item = items.get(position);
        view.setContentDescription(item.title);
        view.setAlpha(item.available ? 1f : 0.4f);
        Glide.with(view).load(item.previewUrl).into(view);
        return view;
    }
}
