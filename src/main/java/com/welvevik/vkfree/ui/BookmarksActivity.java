/*
 * Shows bookmarks as swipeable tabs, with a toolbar spinner that switches between two modes. The
 * first spinner item gives seven pages of bookmarked users, communities, posts, videos, market
 * items, links and articles; the second gives one page of liked photos. The pager adapter builds
 * the pages, keeps weak references to the fragments it instantiates, and can force every page to
 * be rebuilt when the mode changes. The activity keeps presenter pointing at the visible page's
 * fragment through that cache, and it routes progress offsets, dialog confirmations and pause
 * calls to cached pages.
 */
package com.welvevik.vkfree.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.IntentFactory;

import app.dialog.DialogListener;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.CommunitiesFragment;
import app.ui.fragment.LinkListFragment;
import app.ui.fragment.LinksFragment;
import app.ui.fragment.MarketListFragment;
import app.ui.fragment.PhotosFragment;
import app.ui.fragment.UserListFragment;
import app.ui.fragment.VideoListFragment;
import app.ui.fragment.WallFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.viewpagerindicator.TabPageIndicator;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMarketAlbum;

import util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookmarksActivity extends BaseDrawerActivity implements MarketListFragment.MarketListener {

    private ViewPager pager;
    private BookmarkPagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;

    private Spinner tabSpinner;
    /**
     * Index of the spinner item last applied, 0 for bookmarks and 1 for likes; it lets reselecting
     * the current mode be ignored.
     */
    private int selectedTab;
    /**
     * Pixel offset from the latest page scroll callback; it is nonzero while a swipe between pages
     * is under way.
     */
    private int scrollOffset;

    /**
     * Inflates the spinner layout and adds it to the toolbar at full size, so the toolbar must
     * already exist when this runs.
     */
    private void initToolbarSpinner(final Toolbar toolbar) {
        final View v = LayoutInflater.from(this).inflate(R.layout.actionbar_groups, toolbar, false);
        tabSpinner = (Spinner) v.findViewById(R.id.spinner);
        populateSpinner();

        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only a real change of mode rebuilds the pager.
                if (selectedTab != position) {
                    selectedTab = position;

                    // resetPositions is true only around notifyDataSetChanged. During that call
                    // getItemPosition reports every existing page as gone, so the adapter
                    // recreates each one through getItem in the new mode. Turning it off
                    // afterwards keeps ordinary updates from discarding pages.
                    pagerAdapter.setResetPositions(true);
                    if (position == 0) {
                        pagerAdapter.setPhotoMode(false);
                    } else {
                        pagerAdapter.setPhotoMode(true);
                    }
                    pagerAdapter.notifyDataSetChanged();
                    pagerAdapter.setResetPositions(false);

                    // The tab strip reads titles and page count from the adapter, so it is
                    // refreshed after the adapter, for example shrinking from seven tabs to one.
                    tabIndicator.notifyDataSetChanged();

                    // The current page may not be instantiated yet. In that case presenter stays
                    // null until the page callbacks fill it.
                    presenter = (BookmarkListFragment) pagerAdapter.getCachedFragment(pager.getCurrentItem());
                    if (presenter != null) {
                        presenter.onProgressChanged(getProgressOffset());
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // ignore
            }
        });

        toolbar.addView(v, new androidx.appcompat.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void populateSpinner() {
        final ArrayList<CharSequence> list = new ArrayList<CharSequence>();
        list.add(getString(R.string.navdrawer_item_favourites));
        list.add(getString(R.string.label_likes));

        final ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        tabSpinner.setAdapter(adapter);
    }

    @Override
    protected int getSelectedNavItem() {
        return 11;
    }

    @Override
    protected int getProgressOffset() {
        // Adds 48 dp for the tab strip below the toolbar to the inherited offset.
        return super.getProgressOffset() + DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_tabs;
    }

    /**
     * Calls onPlaybackPaused on every page that is still cached, not only on the visible one.
     */
    @Override
    protected void refreshCurrentFragment() {
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            final Fragment fff = pagerAdapter.getCachedFragment(i);
            if (fff != null && fff instanceof BookmarkListFragment) {
                ((BookmarkListFragment) fff).onPlaybackPaused();
            }
        }
    }

    /**
     * Blocks pull-to-refresh while a page swipe is in progress, as well as whenever the inherited
     * check says the child can scroll.
     */
    @Override
    public boolean canChildScrollUp() {
        return super.canChildScrollUp() || scrollOffset > 0;
    }

    /**
     * Uses the visible page's fragment, or returns null if that page is not cached or is not a
     * BaseFragment.
     */
    @Override
    protected BaseFragment createContentHandler() {
        final Fragment f = pagerAdapter.getCachedFragment(pager.getCurrentItem());
        if (f instanceof BaseFragment) {
            return (BaseFragment) f;
        }
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, setup stops here, so the spinner, adapter and pager are never
        // created.
        if (!ensureLoggedIn()) {
            return;
        }

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        initToolbarSpinner(getToolbar());

        fab.setVisibility(View.GONE);

        findViewById(R.id.fragment_search);

        pagerAdapter = new BookmarkPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        // One page on each side of the visible one is kept alive, so getCachedFragment usually
        // finds the neighbors too.
        pager.setOffscreenPageLimit(1);

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tabIndicator.setTypefaceSelected(Typeface.create("sans-serif", Typeface.BOLD));

        tabIndicator.setViewPager(pager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Fills presenter from the cache while it is still null, for example after a mode
            // change made before the new page existed. It also stores the pixel offset j that
            // canChildScrollUp checks.
            @Override
            public void onPageScrolled(int i, float v, int j) {
                if (presenter == null) {
                    presenter = (BookmarkListFragment) pagerAdapter.getCachedFragment(i);
                }

                if (presenter != null) {
                    presenter.onProgressChanged(getProgressOffset());
                }
                scrollOffset = j;
            }

            // Switches presenter to the newly selected page, updates its progress offset and shows
            // the action bar again.
            @Override
            public void onPageSelected(int i) {
                presenter = (BookmarkListFragment) pagerAdapter.getCachedFragment(i);
                if (presenter != null) {
                    presenter.onProgressChanged(getProgressOffset());
                }

                setActionBarVisible(true);
            }
        });

        // An EXTRA_START_TAB above 0 opens the pager on that page; 0 or a missing extra leaves it
        // on the first page.
        final int startTab = getIntent().getIntExtra("extra.EXTRA_START_TAB", 0);
        if (startTab > 0) {
            pager.setCurrentItem(startTab);
        }
    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

    /**
     * Dialog confirmations go only to the visible page, and only if that page implements
     * DialogListener.
     */
    @Override
    public void onConfirm(final int dialogId, final Object param) {
        final Fragment f = pagerAdapter.getCachedFragment(pager.getCurrentItem());
        if (f != null && f instanceof DialogListener) {
            ((DialogListener) f).onConfirm(dialogId, param);
        }
    }

    @Override
    public void onCancel2(final int dialogId, final Object param) {
        // ignore
    }

    /**
     * A selected market item is opened through an intent built by IntentFactory; album selections
     * are ignored.
     */
    @Override
    public void onMarketSelected(final VKApiMarket market) {
        startActivity(IntentFactory.getMarketIntent(market));
    }

    @Override
    public void onAlbumSelected(final VKApiMarketAlbum album) {
        // ignore
    }

    public class BookmarkPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keep destroyed pages from being held alive. Entries are written in
         * instantiateItem, which also covers fragments restored by the fragment manager rather
         * than built in getItem().
         */
        private SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<WeakReference<Fragment>>();

        /**
         * When true, getItemPosition reports POSITION_NONE for every page; it is set only around a
         * mode switch.
         */
        private boolean resetPositions;
        /**
         * Selects the single liked-photos page instead of the seven bookmark pages; getItem,
         * getPageTitle and getCount all read it.
         */
        private boolean photoMode;

        public BookmarkPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            if (photoMode) {
                return PhotosFragment.newPhotoListInstance().setFragmentTag("PHOTOS_LIKED");
            }

            // Position 1 has no case and falls to default, so it and any unlisted position give
            // the communities page. The order of cases inside the switch does not affect which one
            // matches.
            switch (position) {
                case 0:
                    return UserListFragment.newInstance(7, 0).setFragmentTag("USERS");

                default:
                    return CommunitiesFragment.newInstance().setFragmentTag("GROUPS");

                case 2:
                    return WallFragment.newInstance(0, 1).setFragmentTag("POSTS_BOOKMARKED");

                case 3:
                    return VideoListFragment.newInstance().setFragmentTag("TAB_VIDEOS_BOOKMARKED");

                case 4:
                    return MarketListFragment.Companion.newInstance().setFragmentTag("TAB_MARKET_BOOKMARKED");

                case 5:
                    return LinkListFragment.newInstance(1).setFragmentTag("TAB_LINKS_BOOKMARKED");

                case 6:
                    return LinksFragment.newInstance().setFragmentTag("TAB_ARTICLES_BOOKMARKED");
            }
        }

        @Override
        public int getItemPosition(Object object) {
            if (resetPositions) {
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        /**
         * Titles follow the same position mapping as getItem, with position 1 falling to the
         * default communities title.
         */
        @Override
        public CharSequence getPageTitle(final int position) {
            if (photoMode) {
                return String.format(TheApp.getContext().getString(R.string.label_fav_photo));
            }

            switch (position) {
                case 0:
                    return String.format(TheApp.getContext().getString(R.string.label_fav_users));

                case 2:
                    return String.format(TheApp.getContext().getString(R.string.label_fav_posts));

                default:
                    return String.format(TheApp.getContext().getString(R.string.label_fav_communities));

                case 3:
                    return String.format(TheApp.getContext().getString(R.string.label_fav_video));

                case 4:
                    return String.format(TheApp.getContext().getString(R.string.label_markets));

                case 5:
                    return String.format(TheApp.getContext().getString(R.string.label_links));

                case 6:
                    return String.format(TheApp.getContext().getString(R.string.label_articles));
            }
        }

        @Override
        public int getCount() {
            if (photoMode) {
                // Must match the pages getItem() and getPageTitle can produce: 1 in photo mode, 7
                // otherwise.
                return 1;
            }
            return 7;
        }

        /**
         * Records a weak reference for each page once the base class returns it, whether the page
         * is new or restored, replacing any earlier entry at that position.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            return fragment;
        }

        /**
         * Returns null when the position was never instantiated or its fragment has already been
         * collected.
         */
        public Fragment getCachedFragment(final int position) {
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                return ref.get();
            }
            return null;
        }

        public void setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
        }

        public void setResetPositions(boolean resetPositions) {
            this.resetPositions = resetPositions;
        }

    }

}
