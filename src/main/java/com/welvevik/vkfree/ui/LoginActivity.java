/*
 * Startup login screen that hosts one login fragment and relays dialog confirm and cancel results
 * to it. The fragment is created and tagged only on a fresh start; a recreated activity finds it
 * again by that tag, so the relay reaches the live instance.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welvevik.reader.R;

import util.Logger;

import app.dialog.DialogListener;
import app.ui.fragment.LoginFragment2;

public class LoginActivity extends AppCompatActivity implements DialogListener
{
	private LoginFragment2 loginFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.logCreate(getClass());

		setContentView(R.layout.activity_startup);
		if (savedInstanceState == null) {
			loginFragment = LoginFragment2.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, loginFragment, "LoginFragment").commit();
		} else {
			loginFragment = (LoginFragment2)getSupportFragmentManager().findFragmentByTag("LoginFragment");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Logger.logStart(getClass());
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Callers may pass a null intent; an empty one is substituted so the base call always
		// receives a non-null intent.
		if (intent == null) {
			intent = new Intent();
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCancel2(int requestCode, Object data)
	{
		// Results that arrive while no fragment is known, for example when the tag lookup returned
		// null, are dropped.
		if (loginFragment != null) {
			loginFragment.onCancel2(requestCode, data);
		}
	}

	@Override
	public void onConfirm(int requestCode, Object data)
	{
		if (loginFragment != null) {
			loginFragment.onConfirm(requestCode, data);
		}
	}

}
