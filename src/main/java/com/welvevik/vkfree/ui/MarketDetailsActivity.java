/*
 * Detail screen for a market item, built on the comments activity. The parcelled item comes from
 * the intent, or from saved state after recreation, and its title goes into the toolbar. A details
 * fragment becomes the page handler. Dialog confirms with codes 1008 and 1011 go to that fragment;
 * all others go to the parent.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiMarket;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.MarketDetailsFragment;

public class MarketDetailsActivity extends CommentsActivity
{
	private VKApiMarket market;

	private TextView titleView;

	@Override
	protected BaseFragment createContentHandler()
	{
		return pageHandler;
	}

	/**
	 * Overridden with no body, so any title passed here is ignored and the toolbar keeps the
	 * market item's title.
	 */
	@Override
	protected void setPageTitle(String title)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// The item is saved in onSaveInstanceState, so after recreation it comes from the
			// bundle. market.title is read right after, so the intent must carry the item.
			market = getIntent().getParcelableExtra("extra.MARKET");
		} else {
			market = savedInstanceState.getParcelable("extra.MARKET");
		}

		View toggleView = addToolbarTitleOptions(true, market.title);
		// titleView stays null when no toggle view is returned.
		if (toggleView != null) {
			titleView = toggleView.findViewById(R.id.text);
		}

		if (savedInstanceState == null) {
			pageHandler = MarketDetailsFragment.newInstance(market);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, pageHandler, "MarketDetailsFragment").commit();
		} else {
			pageHandler = (MarketDetailsFragment)getSupportFragmentManager().findFragmentByTag("MarketDetailsFragment");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable("extra.MARKET", market);
	}

	@Override
	public void onConfirm(int requestCode, Object data)
	{
		switch (requestCode) {
			case 1008:
				pageHandler.onConfirm(requestCode, data);
				break;

			case 1011:
				pageHandler.onConfirm(requestCode, data);
				break;

			default:
				super.onConfirm(requestCode, data);
				break;
		}
	}

}
