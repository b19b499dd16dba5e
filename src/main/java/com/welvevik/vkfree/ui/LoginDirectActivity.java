/*
 * Direct-login screen in the toolbar layout. It creates a login fragment on a fresh start or
 * recovers it by tag after recreation. That fragment serves as the base activity's content handler
 * and receives every dialog confirm and cancel result.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import util.Logger;

import app.dialog.DialogListener;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.LoginFragment;

public class LoginDirectActivity extends BaseActivity implements DialogListener
{

	private LoginFragment loginDirectFragment;

	@Override
	protected BaseFragment createContentHandler()
	{
		return loginDirectFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_toolbar);
		addToolbarTitle(TheApp.getContext().getString(R.string.label_direct_login_title));

		Logger.logCreate(getClass());
		if (savedInstanceState == null) {
			// The start flag defaults to true when the caller omits it, and it is read only on a
			// fresh start.
			boolean needStart = getIntent().getBooleanExtra("extra.start", true);
			loginDirectFragment = LoginFragment.newInstance(needStart);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, loginDirectFragment, "LoginDirectFragment").commit();
		} else {
			loginDirectFragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag("LoginDirectFragment");
		}
	}

	@Override
	public void onCancel2(int requestCode, Object data)
	{
		// Results are dropped while no fragment is known.
		if (loginDirectFragment != null) {
			loginDirectFragment.onCancel2(requestCode, data);
		}
	}

	@Override
	public void onConfirm(int requestCode, Object data)
	{
		if (loginDirectFragment != null) {
			loginDirectFragment.onConfirm(requestCode, data);
		}
	}

}
