package adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.newsfeed.BaseAdapter2;

/**
 * A recycler adapter over one list of items, shown in order, that a paged screen fills: the first
 * page replaces the items, later pages are appended.
 */
public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseAdapter2<VH> {

    protected final List<T> items = new ArrayList<>();

    /** Replaces the items shown. */
    public void setItems(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** Adds the next page after the items shown. */
    public void appendItems(List<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        items.addAll(data);
        notifyDataSetChanged();
    }

    public T getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
