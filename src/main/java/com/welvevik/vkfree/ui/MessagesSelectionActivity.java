/*
 * Shows the conversation list without a drawer, loaded with content taken from the intent. The
 * content is forwarded messages, their authors, text, one file uri, photo uris and attachments,
 * plus a forward type. On a fresh start all of it goes into one dialogs fragment, which is found
 * by tag after recreation and becomes presenter and content handler. The FAB calls
 * onPlaybackStarted on the presenter and is hidden for type 2. Confirms with codes 10, 5632 and
 * 100099 go to the fragment, other confirms go to the base, and cancels are ignored.
 */
package com.welvevik.vkfree.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;

import com.welvevik.vkfree.ui.ResourceHelper;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.DialogsFragment;

public class MessagesSelectionActivity extends BaseFabRefreshActivity
{
	/**
	 * Forward type from the intent, 0 when absent; it selects the title and whether the FAB is
	 * shown.
	 */
	public int forwardType;
	private DialogsFragment dialogsFragment;

	@Override
	protected Drawable getFabDrawable()
	{
		return ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.fab_message_svg);
	}

	@Override
	protected BaseFragment createContentHandler()
	{
		return dialogsFragment;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_main_no_drawer;
	}

	@Override
	public void onCancel2(int requestCode, Object data)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

		// Read on every creation, but used only when a new fragment is built.
		VKList<VKApiMessage> fwd_messages = getIntent().getParcelableExtra("extra.FORWARD_MESSAGES");

		forwardType = getIntent().getIntExtra("extra.TYPE", 0);

		// Type 1 gives the forward title and type 2 the analyzer-stats title; any other value,
		// including the default 0, gives the new-message title.
		addToolbarTitleOptions(true, getString(forwardType == 1
										   ? R.string.label_forward_message
										   : forwardType == 2
										   ? R.string.label_analyzer_stats
										   : R.string.label_new_message));

		// Extras are unpacked only on a fresh start; after recreation the restored fragment is
		// reused as it is.
		if (savedInstanceState == null) {
			// Raw list with no element type; it is null when the extra is absent.
			ArrayList dialogAuthors = (ArrayList)getIntent().getSerializableExtra(
					"extra.EXTRA_FORWARD_MESSAGES_AUTHORS");
			String text = getIntent().getStringExtra("extra.TEXT");
			Uri attachment = getIntent().getParcelableExtra("extra.FILE");
			ArrayList<Uri> photos = getIntent().getParcelableArrayListExtra("extra.PHOTOS");
			VKAttachments attachments = getIntent().getParcelableExtra("extra.ATTACHMENTS");

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			dialogsFragment = DialogsFragment.createWithArgs(
					forwardType,
					fwd_messages,
					dialogAuthors,
					attachments,
					text,
					photos,
					attachment
			);
			transaction.add(R.id.fragment, dialogsFragment, "DialogsFragment");
			transaction.commit();
		} else {
			dialogsFragment = (DialogsFragment)getSupportFragmentManager().findFragmentByTag("DialogsFragment");
		}
		presenter = dialogsFragment;

		// The FAB may be absent, so both the click handler and the type-2 hiding are skipped then.
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Checked at click time because the presenter is null when the tag lookup
					// failed.
					if (presenter != null) {
						presenter.onPlaybackStarted();
					}
				}
			});

			if (forwardType == 2) {
				fab.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}

	@Override
	public void onConfirm(int requestCode, Object data)
	{
		switch (requestCode) {
			case 10:
			case 5632:
			case 100099:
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
