package com.welvevik.vkfree.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps spacing pixels between the cells of a grid: half of it on each side of every cell, so two
 * neighbours are spacing apart. Items that span the whole row (headers) get no spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager
                && view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            if (lp.getSpanSize() >= ((GridLayoutManager) manager).getSpanCount()) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        }
        int half = spacing / 2;
        outRect.set(half, half, spacing - half, spacing - half);
    }
}
