package com.welvevik.vkfree.ui.view;

/**
 * A screen whose header bar lies over the top of its content. The gap is the height in pixels the
 * content leaves free at its top so that its first items are not hidden under the header.
 */
public interface HeaderBarGapProvider {
    int getHeaderBarGap();
}
