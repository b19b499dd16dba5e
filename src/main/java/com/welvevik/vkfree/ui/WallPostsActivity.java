/*
 * Shows a WallFragment with one owner's wall posts of a given type, and takes its title and
 * fragment settings from intent extras. The fragment is created and added on first start, or
 * looked up by tag after recreation; either way it becomes both the presenter and the content
 * handler. Confirm callbacks with request id 1101 go to that fragment, and other ids go to the
 * base class.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiCommunityFull;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.WallFragment;

public class WallPostsActivity extends BaseFabRefreshActivity {

    private WallFragment postsFragment;
    private int ownerId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return postsFragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackgroundDark));

        enableAutoHide();
        fab.setVisibility(View.GONE);

        ownerId = getIntent().getIntExtra("extra.OWNER_ID", 0);
        int type = getIntent().getIntExtra("extra.POST_TYPE", 0);

        // A type of 3 gets the postponed-posts title; every other type, including the default 0,
        // gets the suggested-news title.
        int resId = type == 3 ? R.string.label_postponed_posts : R.string.label_suggested_news;
        addToolbarTitleOptions(true, getString(resId));

        if (savedInstanceState == null) {
            // The post type is passed through unchanged, and the admin flag defaults to false when
            // the extra is absent.
            postsFragment = WallFragment.newInstance2(
                    ownerId,
                    getIntent().getBooleanExtra("extra.IS_ADMIN", false),
                    false,
                    type,
                    (VKApiCommunityFull) getIntent().getParcelableExtra("extra.EXTRA_COMMUNITY")
            );

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, postsFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_POSTS")
                    .commit();
        } else {
            postsFragment = (WallFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_POSTS");
        }
        presenter = postsFragment;
    }

    public boolean showsNavigation() {
        return false;
    }

    @Override
    public void onConfirm(int requestId, Object data) {
        if (requestId == 1101) {
            postsFragment.onConfirm(requestId, data);
        } else {
            super.onConfirm(requestId, data);
        }
    }
}
