package app.ui.fragment;

import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.List;

import app.newsfeed.BaseAdapter2;

/**
 * A list of plain rows (documents, videos, links, market items, topics, stories) loaded from the
 * network: the answer D is a list of items T, shown through a RowsAdapter that this fragment feeds
 * and answers. Nothing is kept locally. By default a row has no subtitle, a long tap is not
 * handled and the FAB has nothing to add; subclasses override what they do differently.
 */
public abstract class RowsListFragment<D extends List<T>, T> extends RecyclerListFragment<D>
        implements RowsAdapter.Rows<T> {

    @SuppressWarnings("unchecked")
    protected RowsAdapter<T> rows() {
        return (RowsAdapter<T>) adapter;
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new RowsAdapter<>(this, getImageLoader(), R.drawable.bg_default_image);
    }

    /** A page of the list from offset, for the first page and each further one; null asks for nothing. */
    protected String requestPage(int offset) {
        return null;
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return requestPage(0);
    }

    @Override
    protected String getMoreRequestTag() {
        return requestPage(adapter.getItemCount());
    }

    @Override
    protected List<?> getItems2() {
        // nothing is kept locally
        return null;
    }

    @Override
    protected ArrayList<T> convertData(D data) {
        return data == null ? null : new ArrayList<>(data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded(Object data) {
        rows().setItems((List<T>) data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMoreDataLoaded(Object moreData) {
        rows().addItems((List<T>) moreData);
    }

    /**
     * The FAB: the screens that show most of these lists hide it, and a list without an action
     * for it has nothing to add; a list with one overrides this.
     */
    @Override
    public void onPlaybackStarted() {
    }

    // rows

    @Override
    public String getSubtitle(T item) {
        return null;
    }

    @Override
    public boolean onItemLongClick(T item) {
        return false;
    }
}
