package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;
import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.FriendsFragment;
import app.ui.fragment.FriendsSearchFragment;
import app.ui.fragment.IndexListener;

/**
 * Friends screen. From the drawer (EXTRA_IS_MAIN_MENU) it shows the user's own friends in tabs,
 * all and online, or with EXTRA_EXTENDED_SEARCH set it is the drawer's people search; opened for
 * a profile it shows the friends of the user in EXTRA_USER_ID, with a third tab of the mutual
 * ones, without the drawer. The tabs' titles count what their lists report (IndexListener).
 */
public class FriendsActivity extends BaseDrawerActivity implements IndexListener {

    public static final String EXTRA_IS_MAIN_MENU = "com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU";
    public static final String EXTRA_EXTENDED_SEARCH = "extra.EXTRA_EXTENDED_SEARCH";
    /** The user whose friends are listed, as text; none for the user's own. */
    public static final String EXTRA_USER_ID = "extra.USER_ID";
    /** With this sex (1 female, 2 male) the own friends of it are listed to pick one, handed back as "user". */
    public static final String EXTRA_SELECT_SEX = "extra.SELECT_SEX";

    private static final String TAG_FRAGMENT = "FriendsFragment";
    /** The tabs' list types (FriendsFragment: 0 all, 1 online, 2 mutual) and titles. */
    private static final int[] TAB_TITLES = {R.string.label_friends_tab_all, R.string.label_friends_tab_online,
            R.string.label_friends_tab_mutual};

    private boolean isMainMenu;
    private boolean extendedSearch;
    private boolean tabs;
    private BaseFragment fragment;
    private ViewPager pager;
    private TabPageIndicator indicator;
    private final int[] counts = new int[3];

    @Override
    protected int getSelectedNavItem() {
        return extendedSearch ? 20 : 4;
    }

    @Override
    protected int getLayoutResId() {
        if (tabs) {
            return isMainMenu ? R.layout.activity_main_tabs : R.layout.activity_tabs;
        }
        return isMainMenu ? R.layout.activity_main : R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return tabs ? (BaseFragment) pageAt(pager.getCurrentItem()) : fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which inflates getLayoutResId.
        isMainMenu = getIntent().getBooleanExtra(EXTRA_IS_MAIN_MENU, false);
        extendedSearch = getIntent().getBooleanExtra(EXTRA_EXTENDED_SEARCH, false);
        tabs = !extendedSearch && !getIntent().hasExtra(EXTRA_SELECT_SEX);

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        final String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String title = getString(extendedSearch ? R.string.navdrawer_item_extended_search : R.string.navdrawer_item_friends);
        if (isMainMenu) {
            addToolbarTitleNoBack(title);
        } else {
            addToolbarTitleOptions(true, title);
        }

        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        if (tabs) {
            pager = findViewById(R.id.pager);
            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return FriendsFragment.newInstance9(position, userId);
                }

                @Override
                public int getCount() {
                    return userId == null ? 2 : 3;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return getString(TAB_TITLES[position], counts[position]);
                }
            });
            pager.setOffscreenPageLimit(2);
            indicator = findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    presenter = (BookmarkListFragment) pageAt(position);
                    if (presenter != null) {
                        presenter.onProgressChanged(getProgressOffset());
                    }
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    if (presenter == null) {
                        onPageSelected(position);
                    }
                }
            });
            return;
        }
        if (savedInstanceState == null) {
            if (extendedSearch) {
                fragment = FriendsSearchFragment.newInstanceWithExtended(userId, null, true, 0, null, null, null,
                        null, null, null, true);
            } else {
                fragment = FriendsFragment.newInstanceFull(0, null, true, 3, null, null, null,
                        getIntent().getIntExtra(EXTRA_SELECT_SEX, -1), null, null, null);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment, TAG_FRAGMENT).commit();
        } else {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
        presenter = (BookmarkListFragment) fragment;
    }

    /** The tab's list once the pager made it (FragmentPagerAdapter's tag), else null. */
    private Fragment pageAt(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private void setCount(int position, int count) {
        if (!tabs) {
            return;
        }
        counts[position] = count;
        indicator.setTabTitle(position, getString(TAB_TITLES[position], count));
    }

    /** The count of all friends. */
    @Override
    public void onCleared(int count) {
        setCount(0, count);
    }

    /** The count of the friends online. */
    @Override
    public void onHidden(int count) {
        setCount(1, count);
    }

    /** The count of the mutual friends. */
    @Override
    public void onSelected(int count) {
        if (!tabs || pager.getAdapter().getCount() > 2) {
            setCount(2, count);
        }
    }

    @Override
    public void onExpanded(int index) {
    }

    @Override
    public void onMoved(int index) {
    }
}
