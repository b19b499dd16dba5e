/*
 * Presents a wrapped PostsAdapter to a RecyclerView as if it were this adapter: row count, view
 * types, holder creation, binding and recycling are all handed to the wrapped adapter position for
 * position, with no offset. An observer registered on the wrapped adapter at construction
 * re-issues each of its change notifications from this adapter, so the list sees the wrapped
 * adapter's updates. Pause, resume and scroll state run this adapter's base handling first and
 * then the wrapped adapter's. Destroy detaches the observer first.
 */
package app.newsfeed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The adapter a wall's list is given: it wraps the wall's {@link PostsAdapter} (whose first row is
 * the header) and shows its rows unchanged, passing the wrapped adapter's changes on to the list,
 * so helpers of the wall work with one adapter. Pausing, resuming and destroying it does the same
 * to the wrapped adapter.
 */
public class HeaderAdapter extends BaseAdapter2<RecyclerView.ViewHolder> {
    private final PostsAdapter postsAdapter;

    /**
     * Re-issues the wrapped adapter's notifications unchanged; positions need no translation
     * because rows map one to one.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                // notifyItemMoved moves a single row, so a moved range is replayed as itemCount
                // single moves; e.g. from 2 to 5 with a count of 2 becomes a move from 2 to 5,
                // then one from 3 to 6.
                notifyItemMoved(fromPosition + i, toPosition + i);
            }
        }
    };

    public HeaderAdapter(Context context, PostsAdapter postsAdapter) {
        this.postsAdapter = postsAdapter;
        // Registered here and removed only in destroy, so the wrapped adapter's changes reach the
        // list for this adapter's whole life.
        postsAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        return postsAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return postsAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The wrapped adapter both creates and binds the holders, so the view type it reports
        // passes through untouched.
        return postsAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        postsAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        postsAdapter.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        postsAdapter.onViewRecycled(holder);
    }

    @Override
    public void pause() {
        super.pause();
        postsAdapter.pause();
    }

    @Override
    public void resume() {
        super.resume();
        postsAdapter.resume();
    }

    @Override
    public void setScrollState(int newState) {
        super.setScrollState(newState);
        postsAdapter.setScrollState(newState);
    }

    /** Also stops passing the wrapped adapter's changes on. */
    @Override
    public void destroy() {
        // Detached before the wrapped adapter is destroyed, so any change it reports while tearing
        // down is not passed on.
        postsAdapter.unregisterAdapterDataObserver(observer);
        postsAdapter.destroy();
        super.destroy();
    }
}
