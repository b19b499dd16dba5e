/*
 * A grid layout manager in which the first headerCount adapter positions each span the full row,
 * while every other item takes a single span.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridLayoutManagerWithHeader extends GridLayoutManager {

    private int headerCount = 1;

    public GridLayoutManagerWithHeader(Context context, int spanCount) {
        super(context, spanCount);
        installSpanSizeLookup();
    }

    private void installSpanSizeLookup() {
        setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // For example, with 3 spans and one header, position 0 takes 3 spans and every
                // later position takes 1.
                if (position < headerCount) {
                    return getSpanCount();
                }
                return 1;
            }
        });
    }

    /**
     * The count is read on each span lookup, so a new value applies the next time span sizes are
     * computed.
     */
    public void setHeaderCount(int count) {
        headerCount = count;
    }
}
