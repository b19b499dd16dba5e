package com.welvevik.vkfree.utils;

/**
 * Hears the scroll position of a ScrollViewExt: the new left and top offsets and the old ones.
 */
public interface ScrollListenerProvider {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
