/*
 * Adds item selection, list decoration and a search-driven refresh to a recycler list.
 * onActivityCreated must run first, since it creates the selection, the decoration and the
 * handler. After that, setSearchQuery drives updateView, which either schedules refreshTask or
 * resets the view to its idle state.
 */
package app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.ThemeUtils;

import java.util.List;

import app.newsfeed.ItemAdapter;
import app.newsfeed.ItemSelection;
import decoration.ListDecoration;
import decoration.ListDecorationBuilder;

public abstract class BaseListFragment<T> extends RecyclerListFragment<T> {

    private ItemSelection mSelection;
    private ListDecoration mDecoration;
    private String mSearchQuery;

    protected Handler handler;

    /**
     * Reloads the list, then resets moreRequestTag to the main request tag so that paging follows
     * the fresh load.
     */
    protected Runnable refreshTask = () -> {
        BaseListFragment.this.reload();
        BaseListFragment.this.moreRequestTag = BaseListFragment.this.getMainRequestTag(false);
    };

    /**
     * The three selection helpers use mSelection, so they need onActivityCreated to have run.
     */
    protected void setSelectedItems(List<String> selectedItems) {
        mSelection.setSelectedIds(selectedItems);
    }

    protected void clearSelection() {
        mSelection.clear();
    }

    protected List<String> getSelectedItems() {
        return mSelection.getSelectedIds();
    }

    @Override
    public void onPlaybackStarted() {
    }

    public String getSearchQuery() {
        return this.mSearchQuery;
    }

    protected boolean isSearchRequired() {
        return false;
    }

    protected boolean shouldShowEmptyDelayed() {
        return true;
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        return false;
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return false;
    }

    /**
     * The search branch runs when a query is set or a subclass demands search. It replaces any
     * pending refresh with one due in 500 ms, sets the theme background and resets both the
     * selection and the adapter's selection state.
     */
    protected void updateView() {
        final Context context = rootView.getContext();

        if (!TextUtils.isEmpty(mSearchQuery) || isSearchRequired()) {
            // Debounce the search request
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 500);

            rootView.setBackgroundColor(context.getResources().getColor(ThemeUtils.resolveAttrResourceId(context, R.attr.themeBackground)));

            clearSelection();

            // The adapter must be an ItemAdapter, or this cast throws.
            ItemAdapter adapter = (ItemAdapter) this.adapter;
            adapter.setSelectionMode(0);
            adapter.setSelectedCount(0);
            return;
        }

        handler.removeCallbacks(refreshTask);

        emptyTextView.setVisibility(View.GONE);

        clearSelection();

        setLoading(false);

        // By default the background changes after 200 ms and no refresh is posted. Only subclasses
        // returning false reach the immediate refresh below.
        if (shouldShowEmptyDelayed()) {
            rootView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    rootView.setBackgroundColor(context.getResources().getColor(R.color.black_4c));
                }

            }, 200);
            return;
        }

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 0);
    }

    /**
     * The handler is created in onActivityCreated, so calling this any earlier throws.
     */
    public void setSearchQuery(String query) {
        mSearchQuery = query;
        handler.removeCallbacks(refreshTask);
        updateView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mSelection = new ItemSelection();
        this.mDecoration = new ListDecorationBuilder()
                .setAdapter(adapter)
                .setRecyclerView(recyclerView)
                .setSelection(this.mSelection).build();

        recyclerView.addItemDecoration(mDecoration);
        setLoading(false);
        handler = new Handler();
    }
}
