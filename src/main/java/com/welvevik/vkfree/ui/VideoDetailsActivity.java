/*
 * Shows one video with its comments. The video comes from the intent, VideoDetailsFragment is
 * created on first start and found by tag after recreation, and page titles go through
 * UserFormatter.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiVideo;

import util.UserFormatter;

import app.ui.fragment.VideoDetailsFragment;

public class VideoDetailsActivity extends CommentsActivity {

    private VKApiVideo mVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read from the intent even after recreation, since this activity saves no video to
        // instance state.
        mVideo = intent.getParcelableExtra("extra.VIDEO");

        addToolbarTitleOptions(true, TheApp.getAppContext().getString(R.string.title_video));

        if (savedInstanceState == null) {
            pageHandler = VideoDetailsFragment.newInstance(mVideo);
            // Tagged so the lookup in the else branch finds the same fragment after recreation.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, pageHandler, "VideoDetailsFragment").commit();
        } else {
            pageHandler = (VideoDetailsFragment) getSupportFragmentManager().findFragmentByTag("VideoDetailsFragment");
        }
    }

    @Override
    protected void setPageTitle(String title) {
        UserFormatter.setTitle(this, 4, title);
    }
}
