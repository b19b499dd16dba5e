package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.FriendsFragment;
import app.ui.fragment.FriendsSearchFragment;

/**
 * Friends screen. From the drawer (EXTRA_IS_MAIN_MENU) it lists the user's own friends, or with
 * EXTRA_EXTENDED_SEARCH set it is the drawer's people search; opened for a profile it lists the
 * friends of the user in EXTRA_USER_ID, without the drawer.
 */
public class FriendsActivity extends BaseDrawerActivity {

    public static final String EXTRA_IS_MAIN_MENU = "com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU";
    public static final String EXTRA_EXTENDED_SEARCH = "extra.EXTRA_EXTENDED_SEARCH";
    /** The user whose friends are listed, as text; none for the user's own. */
    public static final String EXTRA_USER_ID = "extra.USER_ID";
    /** With this sex (1 female, 2 male) the own friends of it are listed to pick one, handed back as "user". */
    public static final String EXTRA_SELECT_SEX = "extra.SELECT_SEX";

    private static final String TAG_FRAGMENT = "FriendsFragment";

    private boolean isMainMenu;
    private boolean extendedSearch;
    private BaseFragment fragment;

    @Override
    protected int getSelectedNavItem() {
        return extendedSearch ? 20 : 4;
    }

    @Override
    protected int getLayoutResId() {
        return isMainMenu ? R.layout.activity_main : R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which inflates getLayoutResId.
        isMainMenu = getIntent().getBooleanExtra(EXTRA_IS_MAIN_MENU, false);
        extendedSearch = getIntent().getBooleanExtra(EXTRA_EXTENDED_SEARCH, false);

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String title = getString(extendedSearch ? R.string.navdrawer_item_extended_search : R.string.navdrawer_item_friends);
        if (isMainMenu) {
            addToolbarTitleNoBack(title);
        } else {
            addToolbarTitleOptions(true, title);
        }

        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        if (savedInstanceState == null) {
            if (extendedSearch) {
                fragment = FriendsSearchFragment.newInstanceWithExtended(userId, null, true, 0, null, null, null,
                        null, null, null, true);
            } else if (getIntent().hasExtra(EXTRA_SELECT_SEX)) {
                fragment = FriendsFragment.newInstanceFull(0, null, true, 3, null, null, null,
                        getIntent().getIntExtra(EXTRA_SELECT_SEX, -1), null, null, null);
            } else {
                fragment = FriendsFragment.newInstance9(0, userId);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment, TAG_FRAGMENT).commit();
        } else {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
        presenter = (BookmarkListFragment) fragment;
    }
}
