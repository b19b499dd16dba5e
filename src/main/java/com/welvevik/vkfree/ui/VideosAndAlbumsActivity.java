/*
 * Shows an owner's videos and video albums on a two-page pager with a tab strip, plus a search
 * mode opened from the toolbar. Page fragments are found through the tags the pager adapter gives
 * them. The current page becomes the presenter when a page is selected, or on the first scroll
 * event if none is set yet. Focusing the search field puts a VideoSearchFragment on the back stack
 * and turns auto-hide off; back, toolbar navigation and closing the search view pop it and turn
 * auto-hide back on. Item callbacks store new counts in the adapter and redraw the matching tab
 * title.
 */
package com.welvevik.vkfree.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.viewpagerindicator.TabPageIndicator;

import fragments.AlbumListFragment;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.BaseListFragment;
import app.ui.fragment.ItemActionListener;
import app.ui.fragment.VideoListFragment;
import app.ui.fragment.VideoSearchFragment;
import graphics.IconLoader;
import util.DisplayUtils;
import util.SearchViewHelper;

public class VideosAndAlbumsActivity extends BaseDrawerActivity implements ItemActionListener {

    private int ownerId;

    private boolean isMainMenu;

    private ViewPager viewPager;
    private TabPageIndicator tabIndicator;
    private VideosPagerAdapter pagerAdapter;
    /**
     * Horizontal offset of the current swipe in pixels; it returns to zero once a page settles.
     */
    private int scrollOffsetPixels;

    private SearchView searchView;

    private VideoSearchFragment searchFragment;

    @Override
    protected int getSelectedNavItem() {
        return 10;
    }

    @Override
    protected int getProgressOffset() {
        // Pages receive this value through onProgressChanged, so their progress sits 48 dp further
        // than the base activity's offset.
        return super.getProgressOffset() + DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getLayoutResId() {
        return isMainMenu ? R.layout.activity_main_tabs : R.layout.activity_tabs;
    }

    @Override
    public boolean canChildScrollUp() {
        // Also reports true while a swipe between pages is under way, for example 120 px into a
        // swipe, not only when the base check does.
        return super.canChildScrollUp() || scrollOffsetPixels > 0;
    }

    @Override
    public void onItemRemove(int afterCount) {
        // The count goes to the albums tab at position 1, and that tab's title is then rebuilt
        // from the adapter.
        pagerAdapter.setAlbumCount(afterCount);
        updateTabTitle(1);
    }

    @Override
    public void onItemRestore(int newCount) {
        // The count goes to the all-videos tab at position 0.
        pagerAdapter.setVideoCount(newCount);
        updateTabTitle(0);
    }

    @Override
    protected BaseFragment createContentHandler() {
        // Returns null when the current page has not been created yet or is not a BaseFragment.
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof BaseFragment) {
            return (BaseFragment) fragment;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        try {
            // Only the search fragment is added to the back stack here, so a successful pop means
            // search mode was open and the press is consumed. If the pop throws, the press falls
            // through to the default handling.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                // cancel search mode
                searchFragment = null;
                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                }
                autoHideEnabled = true;
                return;
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that getLayoutResId already returns the right layout.
        isMainMenu = getIntent().getBooleanExtra("com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU", false);
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        getToolbar().setNavigationOnClickListener(v -> onNavigateClick(v));
        if (shouldApplyTheme()) {
            themeManager.setStatusBarColor(getColorPrimaryDark());
        }
        addToolbarTitleOptions(!isMainMenu, getString(R.string.title_video));

        findViewById(R.id.fragment_search);
        ownerId = getIntent().getIntExtra("extra.OWNER_ID", 0);

        fab.setVisibility(View.GONE);

        pagerAdapter = new VideosPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        // With only two pages this keeps both fragments alive, so getPageFragment can find either
        // one by its tag.
        viewPager.setOffscreenPageLimit(2);

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tabIndicator.setTypefaceSelected(Typeface.create("sans-serif", Typeface.BOLD));
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Covers the case where scrolling starts before any page has been selected.
                if (presenter == null) {
                    presenter = (BookmarkListFragment) getPageFragment(position);
                    presenter.onProgressChanged(getProgressOffset());
                }
                scrollOffsetPixels = positionOffsetPixels;
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change hands progress reporting to the new page and shows the action
                // bar again.
                presenter = (BookmarkListFragment) getPageFragment(position);
                presenter.onProgressChanged(getProgressOffset());
                setActionBarVisible(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            Drawable d = IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_search_svg);
            searchMenuItem.setIcon(d);
        }

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchViewHelper.setup(searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Creates at most one search fragment per search session; getSearchFragment also
                // finds one that the fragment manager restored.
                if (hasFocus && getSearchFragment() == null) {
                    autoHideEnabled = false;

                    searchFragment = VideoSearchFragment.newInstance();
                    // Added to the back stack so that back, toolbar navigation and close can all
                    // pop it.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_search, searchFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH")
                            .addToBackStack("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH")
                            .commit();
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getSupportFragmentManager().popBackStackImmediate();

                searchFragment = null;
                autoHideEnabled = true;
                // Returning false lets the SearchView run its usual close handling.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                BaseListFragment f = getSearchFragment();
                if (f == null) {
                    return false;
                }

                f.setSearchQuery(newText);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                VideoSearchFragment f = getSearchFragment();
                if (f == null) {
                    return false;
                }

                f.setSearchQuery(query);
                // Typing also collapses the extended search panel; submitting a query does not.
                f.collapseExtendedSearch();
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_search:
                // Consumed here because the search action view handles its own expansion.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

    private void onNavigateClick(View view) {
        try {
            // Works like back: pops the search fragment if one is present, and otherwise closes
            // the activity. It also closes the activity when the pop throws.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                // cancel search mode
                searchFragment = null;
                searchView.onActionViewCollapsed();
                autoHideEnabled = true;
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    private Fragment getPageFragment(int position) {
        // FragmentPagerAdapter tags each page as android:switcher: plus the pager id and the
        // position, so position 1 finds the albums page. The result is null until that page is
        // created.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
    }

    private VideoSearchFragment getSearchFragment() {
        if (searchFragment == null) {
            // Falls back to the tag lookup when the field is null, for example after recreation
            // when the fragment was restored but the field was not set.
            searchFragment = (VideoSearchFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH");
        }

        return searchFragment;
    }

    private void updateTabTitle(final int pageNum) {
        // Posted to the indicator's queue, so the title is read from the adapter only after the
        // current UI work finishes.
        tabIndicator.post(new Runnable() {
            @Override
            public void run() {
                tabIndicator.setTabTitle(pageNum, pagerAdapter.getPageTitle(pageNum).toString());
            }
        });
    }

    private class VideosPagerAdapter extends FragmentPagerAdapter {

        /**
         * Both counts start at 0 and change only through the setters that the item callbacks call.
         */
        private int videoCount;
        private int albumCount;

        public VideosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the albums list; any other position, in practice 0, is the all-videos
            // list.
            switch (position) {
                case 1:
                    return AlbumListFragment.newInstance(ownerId).setFragmentTag("ALBUMS");
                default:
                    return VideoListFragment.newInstance(ownerId).setFragmentTag("VIDEOS");
            }
        }

        @Override
        public int getCount() {
            return 2; // All and Albums tabs
        }

        public void setVideoCount(int count) {
            videoCount = count;
        }

        public void setAlbumCount(int count) {
            albumCount = count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each title puts its count into a format string, so an albumCount of 5 fills the
            // albums label's placeholder with 5.
            switch (position) {
                case 1:
                    return String.format(TheApp.getContext().getString(R.string.label_video_tab_albums),
                            albumCount);
                default:
                    return String.format(TheApp.getContext().getString(R.string.label_video_tab_all), videoCount);
            }
        }
    }

}
