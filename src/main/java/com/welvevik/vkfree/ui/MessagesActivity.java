/*
 * Drawer screen for the conversation list. It adds a dialogs fragment on a fresh start or finds it
 * by tag after recreation, and makes it both presenter and content handler. A menu entry opens
 * important messages, and every resume calls requestInfo(false). Confirms with codes 10, 12 and
 * 5632 go to the fragment and other confirms go to the base. Cancels reach the base only for
 * 10066329 and are otherwise dropped.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.IntentFactory;

import com.welvevik.vkfree.ui.ResourceHelper;
import settings.AppSettings;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.DialogsFragment;

public class MessagesActivity extends BaseDrawerActivity
{

	private DialogsFragment dialogsFragment;

	@Override
	protected int getSelectedNavItem()
	{
		return 3;
	}

	@Override
	protected Drawable getFabDrawable()
	{
		return ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.fab_message_svg);
	}

	protected boolean isFabVisible()
	{
		// The FAB shows only when both the global FAB setting and the messages FAB setting are on.
		return AppSettings.isFabEnabled() && AppSettings.isMessagesFabEnabled();
	}

	@Override
	protected BaseFragment createContentHandler()
	{
		return dialogsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

		addToolbarTitleNoBack(TheApp.getContext().getString(R.string.navdrawer_item_messages));

		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			dialogsFragment = DialogsFragment.createEmpty();
			transaction.add(R.id.fragment, dialogsFragment, "DialogsFragment");
			transaction.commit();
		} else {
			dialogsFragment = (DialogsFragment)getSupportFragmentManager().findFragmentByTag("DialogsFragment");
		}
		// Set on both paths; it is null if the tag lookup after recreation finds nothing.
		presenter = dialogsFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.messages, menu);
		MenuItem favorite = menu.findItem(R.id.menu_important);
		favorite.setIcon(ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.ic_action_stars_svg));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_important:
				// Returning true here keeps the base from handling the important-messages item
				// again.
				Intent intent = IntentFactory.createImportantMessagesIntent();
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, including the first one right after onCreate.
		requestInfo(false);
	}

	@Override
	public boolean hasDrawer()
	{
		return true;
	}

	@Override
	public void onCancel2(int requestCode, Object data)
	{
		// Only this one code is passed up; every other cancel is ignored here.
		switch (requestCode) {
			case 10066329:
				super.onCancel2(requestCode, data);
				break;
		}
	}

	@Override
	public void onConfirm(int requestCode, Object data)
	{
		switch (requestCode) {
			case 10:
			case 12:
			case 5632:
				// The fragment can be null after a failed tag lookup, so forwarded results are
				// skipped in that case.
				if (dialogsFragment != null) {
					dialogsFragment.onConfirm(requestCode, data);
				}
				break;

			default:
				super.onConfirm(requestCode, data);
				break;
		}
	}

}
