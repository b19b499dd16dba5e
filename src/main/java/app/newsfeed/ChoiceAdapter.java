package app.newsfeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of text with a check mark each, for a list dialog; the subclass says what the state value
 * means and what a tap does to it.
 */
public abstract class ChoiceAdapter extends TextListAdapter {
    private final int rowLayout;
    protected int states;

    protected ChoiceAdapter(Context context, int rowLayout) {
        super(context, false);
        this.rowLayout = rowLayout;
    }

    public void setItems(List<String> items, int states) {
        this.states = states;
        setItems(items != null ? items : new ArrayList<String>());
    }

    /** The state value the rows show now, as an Integer. */
    public Integer getStates() {
        return states;
    }

    protected abstract boolean isChecked(int position);

    /** Changes the state value for a tap on the row. */
    protected abstract void onTap(int position);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        view.setText(getItem(position));
        view.setChecked(isChecked(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap(position);
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
