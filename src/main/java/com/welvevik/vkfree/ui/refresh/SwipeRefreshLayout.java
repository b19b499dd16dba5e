package com.welvevik.vkfree.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container: androidx's SwipeRefreshLayout, under the app's name so the
 * screens and their layouts share one type (and MultiSwipeRefreshLayout can extend it).
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
