/*
 * Shows a user list chosen by the intent's EXTRA_TYPE. The type selects the toolbar title and how
 * the list fragment is built. The fragment is placed under a fixed tag, reused after recreation
 * and serves as the presenter, while the floating button is hidden and no drawer is offered.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.UserListFragment;

import com.welvevik.reader.R;

public class BlackListActivity extends BaseFabRefreshActivity {

    private UserListFragment blackListFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return blackListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        // With no EXTRA_TYPE the type is 4, which keeps the black list title. Type 8 gives the
        // story viewers title and type 9 the story banned title.
        final int listType = getIntent().getIntExtra("EXTRA_TYPE", 4);
        int title = R.string.label_black_list;
        switch (listType) {
            case 8:
                title = R.string.label_story_viewers;
                break;

            case 9:
                title = R.string.label_story_banned;
                break;

            default:
                // do nothing
        }
        addToolbarTitleOptions(true, getString(title));

        fab.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            // Only type 8 reads the owner and story ids from the intent, each defaulting to 0.
            // Every other type, including 9, uses the two-argument factory with 0.
            if (listType == 8) {
                final int ownerId = getIntent().getIntExtra("EXTRA_OWNER_ID", 0);
                final int storyId = getIntent().getIntExtra("EXTRA_ITEM_ID", 0);
                blackListFragment = UserListFragment.newInstance(listType, "", ownerId, storyId);
            } else {
                blackListFragment = UserListFragment.newInstance(listType, 0);
            }

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, blackListFragment, "com.welvevik.vkfree.ui.BlackListFragment").commit();
        } else {
            blackListFragment = (UserListFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.BlackListFragment");
        }
        presenter = blackListFragment;
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

}
