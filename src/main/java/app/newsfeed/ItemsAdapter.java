package app.newsfeed;

import android.content.Context;

/**
 * Rows with a check box each, for a list dialog where any number of items can be on. The states
 * are a bit mask: bit i is set when item i is checked, e.g. 5 checks the first and third item.
 * Tapping a row flips its bit.
 */
public class ItemsAdapter extends ChoiceAdapter {

    public ItemsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_multiple_choice);
    }

    @Override
    protected boolean isChecked(int position) {
        return (states & (1 << position)) != 0;
    }

    @Override
    protected void onTap(int position) {
        states ^= 1 << position;
    }
}
