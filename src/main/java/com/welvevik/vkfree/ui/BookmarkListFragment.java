/*
 * Callbacks for playback start, pause, stop and progress, plus a playing query.
 */
package com.welvevik.vkfree.ui;

public interface BookmarkListFragment {
    void onPlaybackStarted();
    void onPlaybackPaused();
    boolean isPlaying();
    void onPlaybackStopped();
    void onProgressChanged(int progress);
}
