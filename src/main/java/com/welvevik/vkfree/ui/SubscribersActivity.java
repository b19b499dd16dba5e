/*
 * Shows a community's members in two swipeable tabs, all members and friends, with a toolbar
 * search that overlays a user search fragment. onCreate reads the group id and admin flag from the
 * intent, builds the pager adapter and wires the tab indicator, whose page listener keeps
 * presenter pointed at the visible page. Member lists report their totals through the count
 * callbacks, which store them in the adapter and repost the tab title. The search fragment lives
 * in a back stack entry, so the focus listener, the close listener and onBackPressed share
 * mSearchFragment and autoHideEnabled and reset them together.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.graphics.Typeface;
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
import com.vk.sdk.api.model.VKApiUser;

import api.IntentFactory;
import app.community.CommunityMembersFragment;
import app.community.MembersListCallbacks;
import app.newsfeed.TabCountCallbacks;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.BaseListFragment;
import app.ui.fragment.UsersSearchFragment;
import graphics.IconLoader;
import util.DisplayUtils;
import util.SearchViewHelper;

public class SubscribersActivity extends BaseFabRefreshActivity
        implements TabCountCallbacks.TabCountListener, MembersListCallbacks {

    private ViewPager mViewPager;
    private UsersSearchFragment mSearchFragment;

    /**
     * Group whose members are listed; 0 when the intent carries no group id.
     */
    private int mGroupId;
    /**
     * When true, opened user pages receive mGroupId; otherwise they receive 0.
     */
    private boolean mIsAdmin;
    private TabPageIndicator mTabsIndicator;
    private MembersPagerAdapter mPagerAdapter;
    private SearchView mSearchView;
    /**
     * Pixel offset of the current swipe, taken from the last page scroll callback; zero once a
     * page is settled.
     */
    private int mPageOffset;

    /**
     * Looks a page up by the tag FragmentPagerAdapter gives it, "android:switcher:" plus the pager
     * view id and the item id. The adapter keeps the default item id, so the position works here.
     * Returns null before the page has been created.
     */
    private Fragment findPageFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
    }

    /**
     * Caches the search fragment found by its tag, so it is found again after recreation; it stays
     * null until the search view first gains focus.
     */
    private UsersSearchFragment findSearchFragment() {
        if (mSearchFragment == null) {
            mSearchFragment = (UsersSearchFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH");
        }
        return mSearchFragment;
    }

    /**
     * Posts the update to the indicator's message queue, so it runs on the UI thread after pending
     * layout. The title is rebuilt from the counts the adapter has stored.
     */
    private void updateTabTitle(final int position) {
        mTabsIndicator.post(new Runnable() {
            @Override
            public void run() {
                mTabsIndicator.setTabTitle(position, mPagerAdapter.getPageTitle(position).toString());
            }
        });
    }

    @Override
    public void onAllCountChanged(int count) {
        // The count is stored before the title is rebuilt. Tab 0 is All and tab 1 is Friends,
        // matching getItem.
        mPagerAdapter.setAllCount(count);
        updateTabTitle(0);
    }

    @Override
    public void onFriendsCountChanged(int count) {
        mPagerAdapter.setFriendsCount(count);
        updateTabTitle(1);
    }

    @Override
    protected int getProgressOffset() {
        // Adds 48dp to the base offset, the same amount added to the list top padding in getItem.
        int offset = super.getProgressOffset();
        return (offset + DisplayUtils.dpToPx(48));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_tabs;
    }

    @Override
    public boolean canChildScrollUp() {
        // While a swipe is under way mPageOffset is non-zero, so the child counts as scrolled even
        // when the base check says it is not.
        return super.canChildScrollUp() || mPageOffset > 0;
    }

    @Override
    public void openUser(VKApiUser user) {
        // A user opened by an admin carries the group id; for anyone else 0 is passed in its
        // place.
        startActivity(IntentFactory.newUserIntent(user, mIsAdmin ? mGroupId : 0));
    }

    @Override
    protected BaseFragment createContentHandler() {
        // The content handler is whichever page is current when the base class asks. A page not
        // yet created, or one that is not a BaseFragment, yields null.
        Fragment fragment = findPageFragment(mViewPager.getCurrentItem());
        if (fragment instanceof BaseFragment) {
            return (BaseFragment) fragment;
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        try {
            // The only back stack entry this activity adds is the search fragment, so a successful
            // pop closes search: the cached fragment is dropped, the search view collapsed and
            // auto-hide turned back on. If nothing is popped, or popping throws, the default back
            // handling runs.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                mSearchFragment = null;
                if (mSearchView != null) {
                    mSearchView.onActionViewCollapsed();
                }
                autoHideEnabled = true;
                return;
            }
        } catch (Exception e) {
            // ignore
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleOptions(true, getString(R.string.label_subscribers));
        fab.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Missing extras give group 0 and a non-admin viewer.
        mGroupId = intent.getIntExtra("extra.GROUP_ID", 0);
        mIsAdmin = intent.getBooleanExtra("extra.IS_ADMIN", false);

        mPagerAdapter = new MembersPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A limit of 2 covers both tabs, so neither page is destroyed while swiping and both keep
        // reporting counts.
        mViewPager.setOffscreenPageLimit(2);

        final String typeFaceName = "sans-serif";
        mTabsIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mTabsIndicator.setTypeface(Typeface.create(typeFaceName, Typeface.NORMAL));
        mTabsIndicator.setTypefaceSelected(Typeface.create(typeFaceName, Typeface.BOLD));
        mTabsIndicator.setViewPager(mViewPager);
        // The listener is set on the indicator, which is bound to the pager. It points presenter
        // at the page being shown and passes that page the progress offset.
        mTabsIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On the first scroll callback while presenter is null, it is taken from the page
                // at position, so a page already shown before any selection still gets the offset.
                if (presenter == null) {
                    presenter = (BookmarkListFragment) findPageFragment(position);
                    if (presenter != null) {
                        presenter.onProgressChanged(getProgressOffset());
                    }
                }
                mPageOffset = positionOffsetPixels;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection replaces presenter, which is null if that page does not exist
                // yet, and shows the action bar again.
                presenter = (BookmarkListFragment) findPageFragment(position);
                if (presenter != null) {
                    presenter.onProgressChanged(getProgressOffset());
                }
                setActionBarVisible(true);
            }
        });

        findViewById(R.id.fragment_search);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setIcon(IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.ic_bar_search_svg));
        }

        // The search item is looked up again without a null check, so the menu resource must
        // contain action_search.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchViewHelper.setup(mSearchView);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A search fragment is created only on focus and only when none is cached or found
                // by tag. It replaces the fragment_search container and goes onto the back stack
                // under its tag, so back or close pops it. Auto-hide of the bar stays off while
                // searching.
                if (hasFocus && findSearchFragment() == null) {
                    autoHideEnabled = false;
                    mSearchFragment = UsersSearchFragment.newInstance(mGroupId);
                    try {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_search, mSearchFragment,
                                        "com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH")
                                .addToBackStack("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH").commit();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Pops the search entry and resets the shared search state, as onBackPressed does.
                // Returning false leaves the search view's default close handling in place.
                getSupportFragmentManager().popBackStackImmediate();
                mSearchFragment = null;
                autoHideEnabled = true;
                return false;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Queries typed before a search fragment exists are dropped.
                BaseListFragment fragment = findSearchFragment();
                if (fragment == null) {
                    return false;
                }

                fragment.setSearchQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                UsersSearchFragment fragment = findSearchFragment();
                if (fragment == null) {
                    return false;
                }

                fragment.setSearchQuery(query);
                // The same as a submit, but it also collapses the extended search.
                fragment.collapseExtendedSearch();

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // handled by the search view focus listener
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies the two member tabs and builds their titles from the counts pushed in by the
     * activity's count callbacks.
     */
    public class MembersPagerAdapter extends FragmentPagerAdapter {

        private int allCount;
        private int friendsCount;

        public MembersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // The top padding stacks the extra dialog padding, the action bar height and 48dp, so
            // the first row starts below the bars above it. For example, 8px extra plus a 56px
            // action bar plus 48dp at 2x density (96px) gives 160px.
            final int listPaddingTop = getResources().getDimensionPixelSize(R.dimen.dialogs_padding_top_extra)
                    + DisplayUtils.getActionBarHeight(SubscribersActivity.this)
                    + DisplayUtils.dpToPx(48);

            // Position 1 lists only friends (flag true); any other position lists all members.
            if (position == 1) { // Friends
                return CommunityMembersFragment
                        .newInstance(mGroupId, listPaddingTop, true)
                        .setFragmentTag("FRIENDS");
            } else { // All
                return CommunityMembersFragment
                        .newInstance(mGroupId, listPaddingTop, false)
                        .setFragmentTag("ALL");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        public void setAllCount(int count) {
            allCount = count;
        }

        public void setFriendsCount(int count) {
            friendsCount = count;
        }

        /**
         * Counts stay 0 until the callbacks fire, so titles show 0 at first. After
         * onFriendsCountChanged(12), for example, tab 1 shows label_members_friends formatted with
         * 12.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 1) { // Friends
                return TheApp.getAppContext().getString(R.string.label_members_friends, friendsCount);
            } else { // All
                return TheApp.getAppContext().getString(R.string.label_members_all, allCount);
            }
        }
    }
}
