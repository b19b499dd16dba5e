package com.welvevik.vkfree.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container: androidx's SwipeRefreshLayout, under the app's name so the
 * screens and their layouts share one type (and MultiSwipeRefreshLayout can extend it).
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    /** Where the spinner starts and ends its pull, before any translation. */
    private final int baseStartOffset;
    private final int baseEndOffset;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseStartOffset = getProgressViewStartOffset();
        baseEndOffset = getProgressViewEndOffset();
    }

    /**
     * Moves the spinner's whole path down by the given pixels, e.g. below a header lying over the
     * content. Each call replaces the previous translation.
     */
    public void setProgressTranslationY(int translationY) {
        setProgressViewOffset(false, baseStartOffset + translationY, baseEndOffset + translationY);
    }
}
