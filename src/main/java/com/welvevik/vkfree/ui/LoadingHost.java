package com.welvevik.vkfree.ui;

/**
 * A screen that wants to know when the content it hosts has finished loading, e.g. to stop its
 * own refresh indicator.
 */
public interface LoadingHost {
    void onLoadingFinished();
}
