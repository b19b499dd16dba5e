/*
 * Inflates fragment_thread and keeps its root, progress view, empty view, list and pull-to-refresh
 * layout, all looked up once when the binding is built.
 */
package app.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvevik.reader.R;

/** The views of fragment_thread (a message's thread: the list, its spinner and empty note, and pull-to-refresh). */
public final class FragmentThreadBinding {

    private final View root;
    public final View progress;
    public final View emptyView;
    public final RecyclerView recycler;
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * The casts throw if recycler or swipe_refresh name views of another kind; progress and
     * emptyView are kept as plain Views.
     */
    private FragmentThreadBinding(View root) {
        this.root = root;
        this.progress = root.findViewById(R.id.progress);
        this.emptyView = root.findViewById(R.id.empty_view);
        this.recycler = (RecyclerView) root.findViewById(R.id.recycler);
        this.swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
    }

    /**
     * With attachToParent true the inflater returns parent, so getRoot then gives parent, not the
     * layout's root.
     */
    public static FragmentThreadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentThreadBinding(inflater.inflate(R.layout.fragment_thread, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
