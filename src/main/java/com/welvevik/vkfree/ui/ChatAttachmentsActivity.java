/*
 * Shows the photos of one conversation on a screen without a drawer by hosting a PhotosFragment
 * for the peer id in the "arg.peer_id" extra; that fragment also becomes the activity's presenter.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.PhotosFragment;

/**
 * The photos sent in a conversation (the chat's "Photos of the conversation"): PhotosFragment's
 * list of a peer ("arg.peer_id"), whose photos open in the gallery.
 */
public class ChatAttachmentsActivity extends BaseFabRefreshActivity {

    private PhotosFragment fragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        addToolbarTitleOptions(true, getString(R.string.label_chat_attachments));
        fab.setVisibility(View.GONE);

        // On a fresh start a new fragment is created, and a missing extra gives peer 0.
        if (savedInstanceState == null) {
            fragment = PhotosFragment.newInstanceForPeer(getIntent().getIntExtra("arg.peer_id", 0));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_CHAT_PHOTOS").commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // found by its tag rather than adding a second copy.
            fragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_CHAT_PHOTOS");
        }
        // The presenter is set after both branches, so it points at the live fragment either way.
        presenter = fragment;
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }
}
