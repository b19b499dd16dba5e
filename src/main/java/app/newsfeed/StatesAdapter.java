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
 * Rows with a radio mark each, for a list dialog where exactly one item is chosen. The state is
 * the position of the chosen item; tapping a row chooses it.
 */
public class StatesAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> items = new ArrayList<>();
    private int checkedPosition;

    public StatesAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String> items, int checkedItems) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.checkedPosition = checkedItems;
        notifyDataSetChanged();
    }

    /** The position of the chosen item, as an Integer. */
    public Integer getStates() {
        return checkedPosition;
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
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        view.setText(getItem(position));
        view.setChecked(position == checkedPosition);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedPosition = position;
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
