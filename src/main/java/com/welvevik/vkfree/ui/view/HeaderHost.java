package com.welvevik.vkfree.ui.view;

/**
 * A screen with a header that collapses as its content scrolls. Its header lies over the content,
 * so the gap the content leaves at its top is the header's full height unless the screen says
 * otherwise.
 */
public interface HeaderHost extends HeaderBarGapProvider {

    /**
     * True when the header collapses on scroll rather than staying fixed; a header host's does
     * unless the screen says otherwise.
     */
    default boolean hasCollapsingHeader() {
        return true;
    }

    /** How far, in pixels, the header has been scrolled up from its expanded position. */
    int getHeaderScrollOffset();

    /** The expanded header's height in pixels. */
    int getHeaderHeight();

    @Override
    default int getHeaderBarGap() {
        return getHeaderHeight();
    }
}
