/*
 * Shows the music fragment in the no-drawer layout with the FAB hidden. The fragment is created on
 * a fresh start and found by tag after recreation. It serves as both presenter and content
 * handler.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.MusicFragment;

public class MusicActivity extends BaseFabRefreshActivity
{
	private MusicFragment musicFragment;

	@Override
	public boolean canChildScrollUp()
	{
		// Always true, so the content is reported as scrollable up regardless of its actual
		// position.
		return true;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_main_no_drawer;
	}

	@Override
	protected BaseFragment createContentHandler()
	{
		return musicFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

		addToolbarTitleOptions(true, getString(R.string.label_music));

		fab.setVisibility(View.GONE);

		if (savedInstanceState == null) {
			// The factory lives on the Kotlin companion object of MusicFragment.
			musicFragment = MusicFragment.Companion.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, musicFragment, "com.welvevik.vkfree.ui.MusicFragment").commit();
		} else {
			musicFragment = (MusicFragment)getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.MusicFragment");
		}
		presenter = musicFragment;
	}

	@Override
	public boolean hasDrawer()
	{
		return true;
	}

}
