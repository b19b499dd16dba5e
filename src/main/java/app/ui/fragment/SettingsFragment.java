/*
 * Shows the top-level settings menu and routes each tapped item to a screen of the hosting
 * SettingsActivity, logging an analytics event for most items. Language and logout go through
 * dialogs, and their confirmations come back through onConfirm with request codes 7 and 1. A
 * confirmed language is saved and the app restarted. A confirmed logout runs LogoutTask2 on the
 * thread-pool executor with the account id. The host activity is cast to SettingsActivity, so the
 * fragment only works inside it, and the base-class text and send hooks are left empty.
 */
package app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import api.ApiRequests;
import app.dialog.StatesListDialogFragment;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.SettingsActivity;
import com.vk.sdk.api.model.VKApiOwner;
import settings.AppSettings;
import util.Analytics;
import util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends BaseAccountFragment implements View.OnClickListener {

    private View rootView;
    private View loadingView;

    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();

        // The bundle stays empty but is set so getArguments returns a non-null bundle.
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        Logger.log(32);
		rootView = inflater.inflate(R.layout.fragment_settings_main, group, false);
        loadingView = rootView.findViewById(R.id.loading);

		// Every menu item uses this fragment as its listener, so a new item also needs a case in
		// onClick.
		rootView.findViewById(R.id.item_accounts).setOnClickListener(this);
		rootView.findViewById(R.id.item_account_settings).setOnClickListener(this);
		rootView.findViewById(R.id.item_general).setOnClickListener(this);
		rootView.findViewById(R.id.item_notifications).setOnClickListener(this);
		rootView.findViewById(R.id.item_about).setOnClickListener(this);
		rootView.findViewById(R.id.item_language).setOnClickListener(this);
        rootView.findViewById(R.id.item_logout).setOnClickListener(this);
		rootView.findViewById(R.id.item_themes).setOnClickListener(this);
		rootView.findViewById(R.id.item_pin).setOnClickListener(this);

		return rootView;
	}


	@Override
	public void onConfirm(int requestCode, Object data) {
		// 7: language picker, 1: logout confirmation
		if (requestCode == 7) {
			// data is the position chosen in the language list dialog, boxed as an Integer.
			AppSettings.setLanguage(TheApp.getContext(), (Integer) data, true);
			TheApp.restart(getActivity());
		} else if (requestCode == 1) {
            Analytics.logEvent("logout_settings");
            // data arrives as a String holding the account id and is parsed here, so a non-numeric
            // value throws NumberFormatException. The thread-pool executor keeps the task from
            // queuing behind other serial AsyncTasks.
            new LogoutTask2(Integer.parseInt((String) data),false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Cancelling either dialog does nothing.
	 */
	@Override
	public void onCancel2(int requestCode, Object data) {
	}

	@Override
	public void onClick(View v) {
		// The cast throws ClassCastException under any other host; a null activity (detached
		// fragment) makes taps no-ops.
		SettingsActivity activity = (SettingsActivity) getActivity();
		if (activity != null) {
			switch (v.getId()) {
				case R.id.item_accounts:
					Analytics.logEvent("settings_account_accounts");
					activity.showAccounts();
					break;
				case R.id.item_general:
					Analytics.logEvent("settings_account_general");
					activity.showGeneralSettings();
					break;
				case R.id.item_account_settings:
					Analytics.logEvent("settings_account_settings");
					activity.showAccountSettings();
					break;
				case R.id.item_notifications:
					Analytics.logEvent("settings_account_notifications");
					activity.showNotificationSettings();
					break;
				// About logs no analytics event, and logout logs its event only after
				// confirmation.
				case R.id.item_about:
					activity.showAboutSettings();
					break;
				case R.id.item_themes:
					Analytics.logEvent("settings_theme");
					activity.showAppearanceSettings();
					break;
				case R.id.item_pin:
					Analytics.logEvent("settings_pin");
					activity.showPinSettings();
					break;
				case R.id.item_language: {
                    Analytics.logEvent("settings_language");
					// The resource array is copied into an ArrayList for the dialog factory, and
					// the current language setting is passed along with it.
					ArrayList<String> list = new ArrayList<>(Arrays.asList(TheApp.getContext().getResources().getStringArray(R.array.entries_languages)));
					DialogFragment fragment = StatesListDialogFragment.newInstance(7,
							TheApp.getContext().getString(R.string.label_settings_language), null, list, AppSettings.getLanguage(TheApp.getContext()));
					fragment.setCancelable(true);
					showDialog(fragment, "tag_dialog_language");
					break;
				}
				case R.id.item_logout:
					// Without a current owner there is no account id to log out, so the activity
					// is closed instead.
					VKApiOwner owner = ApiRequests.getInstance().getCurrentOwner();
					if(owner!=null) {
                        showLogoutDialog(owner.id);
                    } else {
                        finishActivity();
                    }
					break;
			}
		}
	}

	/**
	 * The base-class send and text hooks are not used by this screen.
	 */
	@Override
	protected void onSendRequested() {
	}

	@Override
	protected void onSubmitText(String text) {
	}

	@Override
	protected int getListId() {
		// The scroll view serves as this screen's list container.
		return R.id.scroll_view;
	}
}
