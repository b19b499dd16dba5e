package com.welvevik.vkfree.ui.view;

/**
 * The spacing of the photo album grid: spacing pixels between neighbouring album cells, none
 * around the full-width header rows (the grid rules of GridSpacingItemDecoration).
 */
public class SpacingItemDecoration extends GridSpacingItemDecoration {

    public SpacingItemDecoration(int spacing) {
        super(spacing);
    }
}
