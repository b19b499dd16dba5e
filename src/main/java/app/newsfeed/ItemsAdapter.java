package app.newsfeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows with a check box each, for a list dialog where any number of items can be on. The states
 * are a bit mask: bit i is set when item i is checked, e.g. 5 checks the first and third item.
 * Tapping a row flips its bit.
 */
public class ItemsAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> items = new ArrayList<>();
    private int states;

    public ItemsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String> items, int states) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.states = states;
        notifyDataSetChanged();
    }

    /** The bit mask of the checked items, as an Integer. */
    public Integer getStates() {
        return states;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        view.setText(getItem(position));
        view.setChecked((states & (1 << position)) != 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                states ^= 1 << position;
                ((CheckedTextView) v).setChecked((states & (1 << position)) != 0);
            }
        });
        return view;
    }
}
