/*
 * Notification settings screen that reads and writes every value through AppSettings: a master
 * switch, sound on or off with a chosen ringtone, vibration, a bitmask of event types and a
 * privacy level. onCreateView inflates the layout and wires the clickable rows. onActivityCreated
 * then seeds the checkboxes, attaches their listeners and starts a background lookup of the
 * ringtone title. Choices made in the list dialogs come back through onConfirm with dialog ids 6
 * and 7. The picker result comes back through onActivityResult with request code 1. After every
 * change updateControls enables or disables the dependent rows to follow the master switch and
 * rebuilds their summary texts.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;

import app.dialog.ListDialog;
import app.dialog.StatesListDialogFragment;
import util.Logger;
import settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class NotifySettingsFragment extends BaseFragment {

    /**
     * Inflated in onCreateView. The remaining view fields are looked up from it and are first used
     * in onActivityCreated, so that order of lifecycle calls is required.
     */
    private View rootView;
    private View loadingView;

    private AppCompatCheckBox notificationsCheckBox;
    private AppCompatCheckBox soundCheckBox;
    private View soundSelectorView;
    private AppCompatCheckBox vibrateCheckBox;

    private View notificationsView;
    private TextView notificationsSummary;

    private View privacyView;
    private TextView privacySummary;

    private TextView soundSummary;

    // bit flags matching the entries of R.array.entries_notifications
    public final static int[] NOTIFICATION_FLAGS = new int[]{1, 2, 4, 8, 16};

    /**
     * Takes no arguments; the empty bundle only gives the fragment a non-null arguments object.
     */
    public static NotifySettingsFragment newInstance() {
        NotifySettingsFragment fragment = new NotifySettingsFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        rootView = inflater.inflate(R.layout.fragment_settings_notify, container, false);
        loadingView = rootView.findViewById(R.id.loading);

        soundCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_sound);
        notificationsCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_notifications);

        // setup sound selector
        soundSelectorView = rootView.findViewById(R.id.sound_selector);
        // The row layout has avatar, name and role views. The avatar is hidden, the name view
        // holds the title and the role view is used as the summary line.
        soundSelectorView.findViewById(R.id.user_avatar).setVisibility(View.GONE);
        ((TextView) soundSelectorView.findViewById(R.id.user_name)).setText(R.string.label_sound_selector);
        soundSummary = (TextView) soundSelectorView.findViewById(R.id.user_role);
        soundSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRingtonePicker();
            }
        });

        vibrateCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_vibrate);

        // setup extended notification settings
        notificationsView = rootView.findViewById(R.id.extended_notifications);
        notificationsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a modifiable copy of the entries and the current flag bitmask.
                // The id 6 is what onConfirm matches to recognise this dialog's result.
                String[] originalArray = TheApp.getContext().getResources().getStringArray(R.array.entries_notifications);
                // create modifiable list
                ArrayList<String> entries = new ArrayList<String>(Arrays.asList(originalArray));

                DialogFragment dialog = ListDialog.newInstance(6, TheApp.getContext().getString(R.string.label_settings_events),
                        null, entries, AppSettings.getNotificationFlags());
                dialog.setCancelable(true);
                showDialog(dialog, "tag_dialog_notifications");
            }
        });
        notificationsView.findViewById(R.id.user_avatar).setVisibility(View.GONE);
        ((TextView) notificationsView.findViewById(R.id.user_name)).setText(TheApp.getContext().getString(R.string.label_settings_events));
        notificationsSummary = (TextView) notificationsView.findViewById(R.id.user_role);


        // setup notification privacy settings
        privacyView = rootView.findViewById(R.id.privacy);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] originalArray = TheApp.getContext().getResources().getStringArray(R.array.entries_notify_privacy);
                // create modifiable list
                ArrayList<String> entries = new ArrayList<String>(Arrays.asList(originalArray));

                // Id 7 routes the result to the privacy branch of onConfirm, and the current
                // privacy value is passed as the preselected state.
                DialogFragment dialog = StatesListDialogFragment.newInstance(7, TheApp.getContext().getString(R.string.settings_label_profile_privacy_msg),
                        null, entries, AppSettings.getNotifyPrivacy());
                dialog.setCancelable(true);
                showDialog(dialog, "tag_dialog_privacy");
            }
        });
        privacyView.findViewById(R.id.user_avatar).setVisibility(View.GONE);
        ((TextView) privacyView.findViewById(R.id.user_name)).setText(TheApp.getContext().getString(R.string.settings_label_profile_privacy_msg));
        privacySummary = (TextView) privacyView.findViewById(R.id.user_role);


        return rootView;
    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    @Override
    public void onCancel2(int which, Object tag) {
    }

    @Override
    public void onConfirm(int which, Object tag) {
        // The tag must be an Integer: the new event bitmask for dialog 6 or the privacy value for
        // dialog 7. Summaries are refreshed using the stored master switch state.
        if (which == 6) {
            Integer selected = (Integer) tag;

            AppSettings.setNotificationFlags(selected, false);

            updateControls(AppSettings.isNotificationsEnabled());
            return;
        } else if (which == 7) {
            Integer selected = (Integer) tag;

            AppSettings.setNotifyPrivacy(selected, false);

            updateControls(AppSettings.isNotificationsEnabled());

            return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each checkbox needs its own drawable instance. setBounds is required because
        // setCompoundDrawables draws a drawable at its current bounds, which would otherwise be
        // empty.
        Drawable arrowDrawable;
        // init notifications settings
        arrowDrawable = new ArrowDrawable(getActivity());
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        notificationsCheckBox.setCompoundDrawables(null, null, arrowDrawable, null);

        boolean enabled = AppSettings.isNotificationsEnabled();
        // The checked state is set before the listener is attached, so seeding the UI does not
        // write the same value back to AppSettings.
        notificationsCheckBox.setChecked(enabled);
        updateControls(enabled);
        notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setNotificationsEnabled(isChecked, false);

                // Toggling the master switch immediately enables or disables the other rows and
                // refreshes their summaries.
                updateControls(isChecked);
            }
        });

        // init sound settings
        arrowDrawable = new ArrowDrawable(getActivity());
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        soundCheckBox.setCompoundDrawables(null, null, arrowDrawable, null);

        // Only the stored flag is toggled here. The ringtone itself is chosen through the separate
        // selector row.
        soundCheckBox.setChecked(AppSettings.isNotificationSoundEnabled());
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setNotificationSoundEnabled(isChecked, false);
            }
        });

        // init vibro settings
        arrowDrawable = new ArrowDrawable(getActivity());
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        vibrateCheckBox.setCompoundDrawables(null, null, arrowDrawable, null);

        vibrateCheckBox.setChecked(AppSettings.isVibrateEnabled());
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setVibrateEnabled(isChecked, false);
            }
        });

        // initialize sound title:
        new RingtoneTitleTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests notification sounds only. The saved URI is preselected unless the silent flag is
     * set, in which case null is passed as the existing URI. Request code 1 is what
     * onActivityResult checks for.
     */
    private void openRingtonePicker() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, TheApp.getContext().getString(R.string.label_sound_selector));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                AppSettings.isNotificationSoundSilent() ? null : AppSettings.getNotificationSoundUri());

        try {
            // Starting the picker can throw, for example when no activity handles the intent, so
            // the error is reported with a toast instead.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.label_open_activity_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 is handled here; every other result goes to
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            boolean defaultSelected = data.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            boolean silentSelected = data.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // A null picked URI is treated as choosing no sound. The URI is then cleared, the
            // silent flag is set and the summary updates at once. A real URI is stored, the silent
            // flag is cleared and its title is loaded in the background.
            if (uri != null) {
                AppSettings.setNotificationSoundUri(uri.toString(), false);
                // extracting title from ringtone
                new RingtoneTitleTask(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppSettings.setNotificationSoundSilent(false, false);                                     // reset silent flag
            } else {
                soundSummary.setText(R.string.label_no_sound);
                AppSettings.setNotificationSoundUri(null, false);
                AppSettings.setNotificationSoundSilent(true, false);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the event summary by testing each bit of the stored mask. For example, a mask of 5 (1
     * | 4) matches indexes 0 and 2 and shows those two entries joined by ", ". The loop is bounded
     * by the entries array but indexes NOTIFICATION_FLAGS with the same i, so the array must not
     * have more than five entries.
     */
    private void updateControls(boolean enabled) {
        notificationsView.setEnabled(enabled);
        soundCheckBox.setEnabled(enabled);
        vibrateCheckBox.setEnabled(enabled);
        soundSelectorView.setEnabled(enabled);

        privacyView.setEnabled(enabled);
        // notifications
        int notificationFlags = AppSettings.getNotificationFlags();
        String[] notificationEvents = TheApp.getContext().getResources().getStringArray(R.array.entries_notifications);
        // show selected events
        ArrayList<String> events = new ArrayList<>();
        for (int i = 0; i < notificationEvents.length; i++) {
            int value = NOTIFICATION_FLAGS[i];
            if ((notificationFlags & value) == value) {
                events.add(notificationEvents[i]);
            }
        }

        // If no flag bit is set, the summary shows the "none" label instead of an empty string.
        if (events.size() == 0) {
            notificationsSummary.setText(TheApp.getContext().getString(R.string.label_none));
        } else {
            notificationsSummary.setText(TextUtils.join(", ", events));
        }


        // notification's privacy
        String[] notifyPrivacys = TheApp.getContext().getResources().getStringArray(R.array.entries_notify_privacy);
        // The stored privacy value is used directly as an index into the entries array, so it must
        // lie within that array's range.
        int value = AppSettings.getNotifyPrivacy();
        privacySummary.setText(notifyPrivacys[value]);
    }

    /**
     * Resolves the ringtone title off the UI thread and shows a loading label meanwhile. Given a
     * null URI, it falls back to the saved one.
     */
    private class RingtoneTitleTask extends AsyncTask<Void, Void, String> {

        private Uri ringtoneUri;

        private RingtoneTitleTask(Uri uri) {
            ringtoneUri = uri;
        }

        @Override
        protected void onPreExecute() {
            soundSummary.setText(R.string.label_loading);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (ringtoneUri == null) {
                ringtoneUri = AppSettings.getNotificationSoundUri();
            }
            // Returns null when there is no URI or the silent flag is set, which shows the "no
            // sound" label. A URI that RingtoneManager cannot resolve shows the unknown-error text
            // instead.
            if (ringtoneUri != null && !AppSettings.isNotificationSoundSilent()) {
                Ringtone ringtone = RingtoneManager.getRingtone(TheApp.getContext(), ringtoneUri);
                if (ringtone != null) {
                    return ringtone.getTitle(TheApp.getContext());
                } else {
                    return TheApp.getContext().getString(R.string.error_message_unknown);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                soundSummary.setText(R.string.label_no_sound);
            } else {
                soundSummary.setText(result);
            }
        }
    }
}
