/*
 * Inflates clear_wall and keeps its root and its scroll view.
 */
package app.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.welvevik.reader.R;

/** The views of clear_wall (the analyzer's list of counts with their remove buttons). */
public final class ClearWallBinding {

    private final View root;
    public final ScrollView scrollView;

    private ClearWallBinding(View root) {
        this.root = root;
        this.scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
    }

    /**
     * attachToParent is passed straight to the inflater, which then returns parent, so root
     * becomes parent and scroll_view is looked up inside it.
     */
    public static ClearWallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ClearWallBinding(inflater.inflate(R.layout.clear_wall, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
