/*
 * Lists a user's followers in a user list fragment inside a layout without a drawer, with the
 * floating button hidden. The user id comes from the intent extra, defaulting to 0, and goes with
 * list type 3 to the fragment factory on first creation. After recreation the fragment is found by
 * tag. On both paths the fragment is stored as the inherited presenter.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.UserListFragment;

public class FollowersActivity extends BaseFabRefreshActivity {

    private int userId;
    private UserListFragment fragment;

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

        addToolbarTitleOptions(true, getString(R.string.label_followers));
        fab.setVisibility(View.GONE);

        // Read on every creation, though only the fresh path hands it to the fragment.
        userId = getIntent().getIntExtra("extra.EXTRA_USER_ID", 0);

        if (savedInstanceState == null) {
            fragment = UserListFragment.newInstance(3, userId);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.FriendsLikesFragment")
                    .commit();

            presenter = fragment;
        } else {
            // The tag must match the one used in replace, or fragment and presenter become null.
            fragment = (UserListFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.FriendsLikesFragment");

            presenter = fragment;
        }
    }

    @Override
    public boolean hasDrawer() {
        // Reports no drawer, matching the no-drawer layout returned by getLayoutResId.
        return false;
    }

}
