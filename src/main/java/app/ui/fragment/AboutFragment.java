/*
 * Shows the about screen of the settings: rows whose clicks open legal pages or help, a version
 * dialog or a rating dialog. Every row uses this fragment as its click listener, and onClick
 * branches on the view id. The dialogs report back through onConfirm, keyed by the dialog id
 * passed when each dialog was created. The rate button is looked up once in onCreateView and kept
 * in a field so that onResume can hide it.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.SettingsActivity;

import api.IntentFactory;
import app.dialog.MessageDialog;
import settings.AppSettings;
import util.Logger;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private View loadingView;
	private View rateButton;

	public static AboutFragment newInstance() {
		final AboutFragment f = new AboutFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.trace(32);
		rootView = inflater.inflate(R.layout.fragment_settings_about, container, false);
		loadingView = rootView.findViewById(R.id.loading);

		rootView.findViewById(R.id.legal_licenses).setOnClickListener(this);
		rootView.findViewById(R.id.legal_privacy).setOnClickListener(this);
		rootView.findViewById(R.id.legal_terms).setOnClickListener(this);
		rootView.findViewById(R.id.version_info).setOnClickListener(this);
		rootView.findViewById(R.id.help).setOnClickListener(this);

		// Kept in a field because onResume needs it after the view has been built.
		rateButton = rootView.findViewById(R.id.rate);
		rateButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// This only ever hides the row and never shows it again, so once the setting reports it
		// hidden, it stays gone for the life of this view.
		if (AppSettings.isRatingHidden()) {
			rateButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getListId() {
		return R.id.scroll_view;
	}

	@Override
	public void onCancel2(final int dialogID, final Object obj) {
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.rate: {
				// Created with dialog id 4, which onConfirm routes to rateApp. It is not
				// cancelable, so it closes only through its buttons.
				final DialogFragment f = MessageDialog.newInstanceWithCancel(4, 4, TheApp.getContext().getString(R.string.label_rate), TheApp.getContext().getString(R.string.label_rate_hint), TheApp.getContext().getString(R.string.button_rate), true, null, 0);
				f.setCancelable(false);
				f.show(getFragmentManager(), "tag_dialog_rate");
				break;
			}
			case R.id.version_info: {
				final String msg = String.format(TheApp.getContext().getString(R.string.label_about_text), TheApp.getVersionName());
				// The message is label_about_text with the version name formatted in. Dialog id 3
				// has no case in onConfirm, so confirming only closes the dialog.
				final DialogFragment f = MessageDialog.newInstanceWithCancel(3, 0, TheApp.getContext().getString(R.string.label_version_info), msg, TheApp.getContext().getString(R.string.button_ok), false, null, 0);
				f.setCancelable(true);
				showDialog(f, "tag_dialog_info");
				break;
			}
			case R.id.help: {
				// On tablets, help is shown inside the hosting activity, which must then be a
				// SettingsActivity or the cast fails. A null activity skips it.
				if (TheApp.isTablet()) {
					final SettingsActivity a = (SettingsActivity) getActivity();
					if (a == null) break;
					a.showHelp();
				} else {
					startActivity(IntentFactory.createHelpIntent());
				}
				break;
			}
			case R.id.legal_licenses:
				startActivity(IntentFactory.createLicensesIntent());
				break;
			case R.id.legal_privacy:
				startActivity(IntentFactory.createPrivacyIntent());
				break;
			case R.id.legal_terms:
				startActivity(IntentFactory.createTermsIntent());
				break;
		}
	}

	@Override
	public void onConfirm(final int dialogID, final Object obj) {
		switch (dialogID) {
			case 4: {
				// The dialog passes the pressed button as an Integer, which is forwarded unchanged
				// to rateApp.
				final int button = (Integer) obj;
				IntentFactory.rateApp(getActivity(), button);
				break;
			}
			case 2: {
				final int choice = (Integer) obj;
				// Choices 0, 1 and 2 map to privacy, terms and licenses; any other value does
				// nothing.
				if (choice == 0) {
					startActivity(IntentFactory.createPrivacyIntent());
				} else if (choice == 1) {
					startActivity(IntentFactory.createTermsIntent());
				} else if (choice == 2) {
					startActivity(IntentFactory.createLicensesIntent());
				}
			}
		}
	}
}
