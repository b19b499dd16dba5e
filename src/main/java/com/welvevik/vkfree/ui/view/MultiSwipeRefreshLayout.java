package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;

/**
 * A pull-to-refresh container whose scrolling content is not its direct child (a list inside a
 * fragment inside it). Whether that content can still scroll up, and so whether a pull scrolls it
 * rather than starting a refresh, is asked of the callback when one is set.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp();

        /** For a refresh pulled from the bottom: whether the content can still scroll down. */
        default boolean canChildScrollDown() {
            return false;
        }
    }

    private CanChildScrollUpCallback canChildScrollUpCallback;
    private boolean fromBottom;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The refresh is pulled from the bottom (a chat's newest end), so it waits for the content's end. */
    public void setFromBottom(boolean fromBottom) {
        this.fromBottom = fromBottom;
    }

    public void setCanChildScrollCallback(CanChildScrollUpCallback callback) {
        canChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (canChildScrollUpCallback != null) {
            return fromBottom ? canChildScrollUpCallback.canChildScrollDown() : canChildScrollUpCallback.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
