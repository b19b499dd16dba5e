/*
 * Lists videos for an owner, optionally limited to one album, in a single fragment without a
 * drawer and with the floating button hidden. The intent supplies the owner id, album id and album
 * title. The fragment is created once, found by tag after recreation, then used as both presenter
 * and content handler.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.VideoListFragment;

public class VideosActivity extends BaseFabRefreshActivity {

    private VideoListFragment videosFragment;

    private int ownerId;
    private int albumId;
    private String albumTitle;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return videosFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fab.setVisibility(View.GONE);

        ownerId = getIntent().getIntExtra("extra.OWNER_ID", 0);

        // When no album id is given, Integer.MIN_VALUE is passed to the fragment as it is.
        albumId = getIntent().getIntExtra("extra.ALBUM_ID", Integer.MIN_VALUE);
        albumTitle = getIntent().getStringExtra("extra.ALBUM_TITLE");

        // Without an album title the generic videos label is used.
        addToolbarTitleOptions(true, albumTitle == null ? getString(R.string.label_videos) : albumTitle);

        if (savedInstanceState == null) {
            videosFragment = VideoListFragment.newInstance(ownerId, albumId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, videosFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_VIDEO").commit();
        } else {
            // After recreation the restored fragment is reused rather than a new one created.
            videosFragment = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_VIDEO");
        }
        presenter = videosFragment;
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }
}
