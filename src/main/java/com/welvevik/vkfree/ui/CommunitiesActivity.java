/*
 * Hosts the drawer's communities list. On first creation it adds a new CommunitiesFragment, and
 * after recreation it reuses the restored one by its tag; in both cases that fragment becomes the
 * presenter and the content handler.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.CommunitiesFragment;

/**
 * The drawer's communities screen: the communities the user belongs to, paged from the network,
 * each with a button to leave it (CommunitiesFragment).
 */
public class CommunitiesActivity extends BaseDrawerActivity {

    private static final String TAG_FRAGMENT = "CommunitiesFragment";

    private CommunitiesFragment communitiesFragment;

    @Override
    protected int getSelectedNavItem() {
        return 6;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return communitiesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleNoBack(getString(R.string.navdrawer_item_groups));

        // The floating button is hidden only when it exists.
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        if (savedInstanceState == null) {
            communitiesFragment = CommunitiesFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, communitiesFragment, TAG_FRAGMENT)
                    .commit();
        } else {
            // This tag must match the one used in add, or the restored fragment is not found and
            // the field stays null.
            communitiesFragment = (CommunitiesFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
        presenter = communitiesFragment;
    }
}
