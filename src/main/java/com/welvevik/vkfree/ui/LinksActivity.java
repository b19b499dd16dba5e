/*
 * Hosts a link list fragment for one group, built from the group id and the parcelled link list in
 * the intent. On a fresh start the fragment is added under a fixed tag. After recreation the same
 * tag recovers the instance the fragment manager restored instead of building a second one.
 * createContentHandler returns whichever instance was set.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKList;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.LinkListFragment;

public class LinksActivity extends BaseActivity
{
	private LinkListFragment linksFragment;
	private int groupId;

	@Override
	protected BaseFragment createContentHandler()
	{
		return linksFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

		setContentView(R.layout.activity_toolbar);
		addToolbarTitleOptions(true, getString(R.string.label_links));

		// A missing group id defaults to 0, and the links list is null when the extra is absent.
		groupId = getIntent().getIntExtra("extra.GROUP_ID", 0);
		VKList<VKApiLink> links = getIntent().getParcelableExtra("extra.LINKS");
		if (savedInstanceState == null) {
			linksFragment = LinkListFragment.newInstance(groupId, links, false);

			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, linksFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_LINKS").commit();
		} else {
			linksFragment = (LinkListFragment)getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_LINKS");
		}
	}

}
