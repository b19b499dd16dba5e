/*
 * Shows three user lists for one item (liked, reposted and friends) in a ViewPager with a
 * TabPageIndicator, using the type, owner id and item id from the intent. The inner adapter builds
 * one list fragment per tab and formats each tab title with a count it holds. The ItemListener
 * callbacks store a new count and then redraw that tab's title on the indicator's queue. A page
 * listener keeps the inherited presenter on the visible page's fragment and records the scroll
 * offset that canChildScrollUp reads.
 */
package com.welvevik.vkfree.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.viewpagerindicator.TabPageIndicator;

import util.DisplayUtils;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.ItemListener;
import app.ui.fragment.UserListFragment;

public class LikesUserActivity extends BaseFabRefreshActivity implements ItemListener
{
	private ViewPager viewPager;
	private TabPageIndicator indicator;
	/**
	 * Pixel offset from the last onPageScrolled call; it is nonzero only while the pager sits
	 * between two pages.
	 */
	private int scrollOffset;
	private int itemId;
	private int ownerId;
	private TabsAdapter tabsAdapter;
	private String type;

	@Override
	public boolean canChildScrollUp()
	{
		// Reports scrollable either when the base does or while a page swipe is in progress, so a
		// half-finished swipe counts as scrolled content.
		return super.canChildScrollUp() || scrollOffset > 0;
	}

	/**
	 * Each callback maps to one fixed tab: added goes to tab 1, removed to tab 0 and updated to
	 * tab 2. The count is stored before the title refresh is posted, so getPageTitle reads the new
	 * value.
	 */
	@Override
	public void onItemAdded(int total)
	{
		tabsAdapter.setRrepostsCount(total);
		updateTabTitle(1);
	}

	@Override
	public void onItemRemoved(int total)
	{
		tabsAdapter.setLikesCount(total);
		updateTabTitle(0);
	}

	@Override
	public void onItemUpdated(int total)
	{
		tabsAdapter.setFriendsCount(total);
		updateTabTitle(2);
	}

	@Override
	protected int getProgressOffset()
	{
		// The same enlarged offset is pushed to each page's presenter when a page is selected.
		return super.getProgressOffset() + DisplayUtils.dpToPx(48);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_tabs;
	}

	@Override
	protected BaseFragment createContentHandler()
	{
		// Yields the current page's fragment only once the pager has created it and it is a
		// BaseFragment; otherwise null.
		Fragment f = findFragmentAt(viewPager.getCurrentItem());
		if (f instanceof BaseFragment) {
			return (BaseFragment)f;
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
		addToolbarTitleOptions(true, getString(R.string.label_likes));

		// Missing owner and item ids default to 0; a missing type stays null.
		type = getIntent().getStringExtra("com.welvevik.vkfree.ui.TYPE");
		ownerId = getIntent().getIntExtra("com.welvevik.vkfree.ui.EXTRA_OWNER_ID", 0);
		itemId = getIntent().getIntExtra("com.welvevik.vkfree.ui.EXTRA_ITEM_ID", 0);

		fab.setVisibility(View.GONE);

		findViewById(R.id.fragment_search);

		tabsAdapter = new TabsAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(tabsAdapter);
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// With three pages, a limit of 2 keeps every page alive once created, so findFragmentAt
		// can reach any tab from any other.
		viewPager.setOffscreenPageLimit(2);

		indicator = findViewById(R.id.indicator);
		indicator.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		indicator.setTypefaceSelected(Typeface.create("sans-serif", Typeface.BOLD));
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int index)
			{
				// Points the inherited presenter at the newly selected page and hands it the
				// current progress offset; it stays null if that page's fragment does not exist
				// yet.
				presenter = (BookmarkListFragment)findFragmentAt(index);
				if (presenter != null) {
					presenter.onProgressChanged(getProgressOffset());
				}

				setActionBarVisible(true);
			}

			@Override public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int index, float arg1, int offset)
			{
				// Scrolling can report before any selection has happened, so the presenter is
				// filled here only when it is still unset.
				if (presenter == null) {
					presenter = (BookmarkListFragment)findFragmentAt(index);
					if (presenter != null) {
						presenter.onProgressChanged(getProgressOffset());
					}
				}
				// Once a page settles the offset returns to 0, and canChildScrollUp falls back to
				// the base check.
				scrollOffset = offset;
			}
		});
	}

	private void updateTabTitle(final int position)
	{
		// Posted to the indicator's view queue, so the title change runs on the UI thread after
		// current work, reading the count stored just before.
		indicator.post(new Runnable()
		{
			@Override
			public void run()
			{
				indicator.setTabTitle(position, tabsAdapter.getPageTitle(position).toString());
			}
		});
	}

	// FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
	private Fragment findFragmentAt(int position)
	{
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
	}

	public boolean hasDrawer()
	{
		return true;
	}

	public class TabsAdapter extends FragmentPagerAdapter
	{

		/**
		 * All counts start at 0 until a callback sets them, so the first titles show 0.
		 */
		private int likesCount;
		private int repostsCount;
		private int friendsCount;

		public TabsAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment f;
			// Any position other than 0 or 1 builds the friends list; getCount limits positions to
			// 0 through 2.
			switch (position) {
				case 0:
					f = UserListFragment.newInstance(0, type, ownerId, itemId).setFragmentTag("LIKED");
					break;

				case 1:
					f = UserListFragment.newInstance(1, type, ownerId, itemId).setFragmentTag("REPOSTED");
					break;

				 default:
					f = UserListFragment.newInstance(2, type, ownerId, itemId).setFragmentTag("FRIENDS");
					break;
			}

			return f;
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		public void setFriendsCount(int total)
		{
			friendsCount = total;
		}

		public void setLikesCount(int total)
		{
			likesCount = total;
		}

		public void setRrepostsCount(int total)
		{
			repostsCount = total;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String str;
			switch (position) {
				case 0:
					// The resource string is a format pattern filled with the stored count in the
					// default locale; for example, a likesCount of 5 puts 5 into the liked-tab
					// pattern.
					str = String.format(TheApp.getContext().getString(R.string.label_likes_tab_liked), likesCount);
					break;

				case 1:
					str = String.format(TheApp.getContext().getString(R.string.label_likes_tab_reposted), repostsCount);
					break;

				// Falls through to case 2, so unknown positions get the friends title.
				default:
				case 2:
					str = String.format(TheApp.getContext().getString(R.string.label_likes_tab_friends), friendsCount);
					break;
			}

			return str;
		}

	}

}
