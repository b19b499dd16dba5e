package app.newsfeed;

import android.content.Context;

/**
 * Rows with a radio mark each, for a list dialog where exactly one item is chosen. The state is
 * the position of the chosen item; tapping a row chooses it.
 */
public class StatesAdapter extends ChoiceAdapter {

    public StatesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    @Override
    protected boolean isChecked(int position) {
        return position == states;
    }

    @Override
    protected void onTap(int position) {
        states = position;
    }
}
