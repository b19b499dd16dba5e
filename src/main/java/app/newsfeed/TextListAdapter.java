/*
 * Keeps its own copy of a list of strings and shows each one as a text row of the platform's
 * simple one-line list layout, reusing the recycled row when the list passes one in.
 */
package app.newsfeed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of text for a list dialog; singleLine cuts a long text at the end of its line.
 */
public class TextListAdapter extends BaseAdapter {
    protected final Context context;
    private final boolean singleLine;
    protected final List<String> items = new ArrayList<>();

    public TextListAdapter(Context context, boolean singleLine) {
        this.context = context;
        this.singleLine = singleLine;
    }

    /**
     * The strings are copied into the adapter's own list, so later changes to the caller's list
     * only show after another setItems call.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different string after setItems
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setSingleLine(singleLine);
        // END ellipsizing applies only to a single line; with singleLine false it is cleared to
        // null and long texts wrap.
        view.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
        view.setText(getItem(position));
        return view;
    }
}
