package util;

/**
 * A screen that moves its header (and its auto-hiding bars) with the scrolling of the content it
 * hosts. y is the content's total scroll from its top, dy the change of the last step, in pixels.
 */
public interface HeaderScrollCallback {

    void onScrolled2(int y, int dy);

    /** What a content list calls as it scrolls; the same as onScrolled2. */
    default void onHeaderScrolled(int y, int dy) {
        onScrolled2(y, dy);
    }
}
