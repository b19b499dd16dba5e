/*
 * Shows a two-page pager of community lists, with groups on page 0 and events on page 1, and
 * returns the id of the community the user taps to the calling activity as an OK result. The
 * nested adapter builds each CommunityListFragment and formats tab titles from counts that the
 * lists report back through onGroupsChanged and onEventsChanged. Pages are looked up again through
 * the tag FragmentPagerAdapter assigns them, so findFragmentAt finds a page only after the adapter
 * has added it. The page-change listener keeps the inherited presenter pointed at the page in view
 * and records the swipe offset that canChildScrollUp reads.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.viewpagerindicator.TabPageIndicator;

import app.community.CommunityCountersListener;
import app.community.CommunityListFragment;
import app.ui.fragment.BaseFragment;
import util.DisplayUtils;

public class CommunitiesSelectionActivity extends BaseFabRefreshActivity
        implements CommunityCountersListener, CommunityListFragment.CommunityClickListener {

    /**
     * Holds the last counts the lists reported; they are read only when getPageTitle runs, so
     * setting them does not by itself redraw a tab.
     */
    public class CommunitiesPagerAdapter extends FragmentPagerAdapter {

        private int groupsCount;
        private int eventsCount;

        public CommunitiesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position other than 0 falls to the events list, so this never returns null;
         * FragmentPagerAdapter calls it only when no fragment with that page's tag exists yet.
         */
        @Override
        public Fragment getItem(int pos) {
            Fragment item;
            switch (pos) {
                case 0:
                    item = CommunityListFragment.newInstance(0, null, true).setFragmentTag("COMMUNITIES");
                    break;
                case 1:
                default:
                    item = CommunityListFragment.newInstance(1, null, true).setFragmentTag("EVENTS");
                    break;
            }

            return item;
        }


        public void setEventsCount(int eventsCount) {
            this.eventsCount = eventsCount;
        }

        public void setGroupsCount(int groupsCount) {
            this.groupsCount = groupsCount;
        }

        /**
         * Each title string is a format pattern filled with the stored count, so with groupsCount
         * 12 the groups tab shows the pattern with 12 in place; before any report the count is 0.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle;
            switch (position) {
                case 0:
                    tabTitle = TheApp.getAppContext().getString(R.string.label_communities_tab_groups);
                    tabTitle = String.format(tabTitle, groupsCount);
                    break;
                case 1:
                default:
                    tabTitle = TheApp.getAppContext().getString(R.string.label_communities_tab_events);
                    tabTitle = String.format(tabTitle, eventsCount);
                    break;
            }

            return tabTitle;
        }

        /**
         * Fixed at two pages, matching the two cases handled in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            return 2;
        }
    }

    private TabPageIndicator mTabIndicator;
    private ViewPager mPager;

    private CommunitiesPagerAdapter mPagerAdapter;
    /**
     * Last pixel offset passed to onPageScrolled; above 0 while the pager sits between two pages.
     */
    private int mScrollOffset;

    /**
     * Returns true while the pager is between pages as well as whenever the base class says the
     * child can scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        return super.canChildScrollUp() || (mScrollOffset > 0);
    }

    @Override
    protected int getProgressOffset() {
        // Adds 48 dp to the base class's progress offset.
        return super.getProgressOffset() + DisplayUtils.dpToPx(48);
    }

    @Override
    protected BaseFragment createContentHandler() {
        // The handler is the fragment on the visible page, or null when that page is not created
        // yet or is not a BaseFragment.
        Fragment fragment = findFragmentAt(mPager.getCurrentItem());
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        // A pushed fragment is popped first and recorded in the inherited backStackPopped flag;
        // the activity only goes back when the back stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            backStackPopped = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this,
                R.attr.themeBackground));

        addToolbarTitleOptions(true, getString(R.string.title_communities));

        // The floating action button is hidden on this screen.
        fab.setVisibility(View.GONE);

        findViewById(R.id.fragment_search);

        mPagerAdapter = new CommunitiesPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        // no over scroll glow
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A limit of 2 keeps both pages alive, so onGroupsChanged can reach the events list at
        // position 1 while page 0 is showing.
        mPager.setOffscreenPageLimit(2);

        mTabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mTabIndicator.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mTabIndicator.setTypefaceSelected(Typeface.create("sans-serif", Typeface.BOLD));
        // The indicator takes over the pager's page-change callbacks, so the listener is set on
        // the indicator rather than directly on the pager.
        mTabIndicator.setViewPager(mPager);
        mTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int scrollOffset) {
                // Only while no presenter is set does a scroll event pick the fragment at the page
                // being scrolled from and pass it the progress offset.
                if (presenter == null) {
                    presenter = (BookmarkListFragment) findFragmentAt(arg0);
                    if (presenter != null) {
                        presenter.onProgressChanged(getProgressOffset());
                    }
                }

                mScrollOffset = scrollOffset;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(final int pos) {
                // Selecting a page always replaces the presenter with that page's fragment, which
                // is null if the page is not created yet, and shows the action bar again.
                presenter = (BookmarkListFragment) findFragmentAt(pos);
                if (presenter != null) {
                    presenter.onProgressChanged(getProgressOffset());
                }

                setActionBarVisible(true);
            }
        });
    }

    /**
     * Stores the groups count and refreshes tab 0, then asks the events list, if it exists, to
     * load when it still has nothing, so the events load follows the groups report.
     */
    @Override
    public void onGroupsChanged(final int count) {
        mPagerAdapter.setGroupsCount(count);
        updateTabTitle(0);

        Fragment fragment = findFragmentAt(1);
        if (fragment != null) {
            ((CommunityListFragment) fragment).loadIfEmpty();
        }

    }

    /**
     * Posts to the indicator so setTabTitle runs on the UI thread; the title is read from the
     * adapter when the runnable runs, so the latest stored count is used.
     */
    private void updateTabTitle(final int pos) {
        mTabIndicator.post(new Runnable() {
            @Override
            public void run() {
                mTabIndicator.setTabTitle(pos, mPagerAdapter.getPageTitle(pos).toString());
            }
        });
    }

    @Override
    public void onEventsChanged(final int count) {
        mPagerAdapter.setEventsCount(count);
        updateTabTitle(1);
    }

    /**
     * Hands the tapped id back under extra.RESULT_COMMUNITY_ID with RESULT_OK and closes, so the
     * caller receives it in onActivityResult.
     */
    @Override
    public void onCommunityClick(int id) {
        Intent result = new Intent();
        result.putExtra("extra.RESULT_COMMUNITY_ID", id);
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    public void onEventsCleared(int count) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The search item is consumed here with no other action, so the base class never sees
            // it.
            case R.id.action_search:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_tabs;
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives a page, for example android:switcher:<pager
     * id>:1 for the events page, and returns null if that page is not added yet.
     */
    private Fragment findFragmentAt(int pos) {
        String name = "android:switcher:" + mPager.getId() + ":" + pos;
        return getSupportFragmentManager().findFragmentByTag(name);
    }

}
