/*
 * Builds and runs a general settings screen whose controls read from and write to AppSettings.
 * onCreateView inflates the layout, keeps references to its views, wires the time-sync button and
 * three rows that each open a single-choice list dialog. onActivityCreated then sets each
 * checkbox's arrow icon, initial state and change listener, and hides options the user may not
 * see. Choices from the list dialogs come back through onConfirm by command number (9, 36 or 37),
 * which saves the index and refreshes that row's label. The result of the sync request arrives in
 * showResult and is matched by the tag saved when it was sent.
 */
package app.ui.fragment;

import android.graphics.drawable.Drawable;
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
import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog;
import app.dialog.StatesListDialogFragment;

import api.ApiRequests;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.BaseDrawerActivity;
import com.welvevik.vkfree.ui.view.ArrowDrawable;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiUserFull;

import settings.AppSettings;
import shortcut.ShortcutUpdater;
import util.Analytics;
import util.Logger;
import util.UserFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class GeneralSettingsFragment extends BaseFragment {

    /**
     * Views below are looked up in onCreateView and used again in onActivityCreated and the
     * callbacks, so they must not be touched before the view has been created.
     */
    private View rootView;
    private View loadingView;
    /**
     * Holds the current-value text of the friends order row; onConfirm rewrites it after a new
     * choice is saved.
     */
    private TextView friendsOrderTextView;
    private AppCompatCheckBox optimizeImagesCheckBox;
    private AppCompatCheckBox loadNewsCheckBox;
    private AppCompatCheckBox filterPostsCheckBox;
    private AppCompatCheckBox readCheckBox;
    private AppCompatCheckBox invisibleCheckBox;
    private AppCompatCheckBox invisibleWarningCheckBox;
    private TextView sideMenuTextView;
    private TextView startScreenTextView;
    private AppCompatCheckBox foreverOnlineCheckBox;
    private AppCompatCheckBox chatWithBotCheckBox;
    /**
     * Tag returned by the last time-sync request, used by showResult to recognise that request's
     * result among others; it stays null until the sync button is first pressed.
     */
    private String syncTag;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(32);
        rootView = inflater.inflate(R.layout.fragment_settings_general, container, false);
        loadingView = rootView.findViewById(R.id.loading);

        optimizeImagesCheckBox = rootView.findViewById(R.id.checkbox_optimize_images);

        loadNewsCheckBox = rootView.findViewById(R.id.checkbox_load_news);

        filterPostsCheckBox = rootView.findViewById(R.id.checkbox_filter_posts);

        View btn = rootView.findViewById(R.id.sync_time);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored server time and its delta before asking the server again, so
                // the old offset is not used while the new one is fetched.
                TheApp.setServerTime(0L, 0L);
                AppSettings.setServerTimeDelta(0L, false);
                // The loading view stays visible until showResult sees a result whose tag equals
                // syncTag.
                setLoading(true);
                syncTag = ApiRequests.syncTime(commandReceiver);
            }
        });

        readCheckBox = rootView.findViewById(R.id.checkbox_read);

        invisibleCheckBox = rootView.findViewById(R.id.checkbox_invisible);

        invisibleWarningCheckBox = rootView.findViewById(R.id.checkbox_invisible_warning);

        foreverOnlineCheckBox = rootView.findViewById(R.id.checkbox_forever_online);

        chatWithBotCheckBox = rootView.findViewById(R.id.chat_with_bot);

        View wrapper = rootView.findViewById(R.id.extended_friends_order);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the entries array as it stands and preselects the saved order,
                // whose index must be a valid position in that array.
                final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_friends_order);
                ArrayList<String> strings = new ArrayList<String>(Arrays.asList(entries));

                // Command 9 is what onConfirm switches on to know that the picked index is a
                // friends order.
                DialogFragment fragment = StatesListDialogFragment.newInstance(9,
                        TheApp.getAppContext().getString(R.string.label_settings_friends_order),
                        null,
                        strings,
                        AppSettings.getFriendsOrder());
                fragment.setCancelable(true);
                showDialog(fragment, "tag_dialog_friends_order");
            }

        };
        wrapper.setOnClickListener(listener);

        // The row reuses a layout with avatar, name and role views; the avatar is hidden, the name
        // carries the label and the role carries the current value.
        wrapper.findViewById(R.id.user_avatar).setVisibility(View.GONE);

        TextView textView = wrapper.findViewById(R.id.user_name);
        textView.setText(TheApp.getAppContext().getString(R.string.label_settings_friends_order));

        friendsOrderTextView = wrapper.findViewById(R.id.user_role);
        int index = AppSettings.getFriendsOrder();
        final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_friends_order);
        // The saved index is used directly as an array position, so a value outside the array's
        // range would throw here while the view is built.
        friendsOrderTextView.setText(entries[index]);

        wrapper = rootView.findViewById(R.id.extended_show_in_side_menu);

        // The row is only hidden, not skipped, so it is still wired and sideMenuTextView is still
        // set for onConfirm.
        if (!TheApp.isSideMenuAvailable()) {
            wrapper.setVisibility(View.GONE);
        }

        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_side_menu);
                ArrayList<String> strings = new ArrayList<String>(Arrays.asList(entries));

                // Command 36 routes the chosen index back to onConfirm as a side menu mode.
                DialogFragment fragment = StatesListDialogFragment.newInstance(36,
                        TheApp.getAppContext().getString(R.string.label_forever_online_side_menu),
                        null,
                        strings,
                        AppSettings.getSideMenuMode());
                fragment.setCancelable(true);
                showDialog(fragment, "tag_dialog_side_menu");
            }

        });

        wrapper.findViewById(R.id.user_avatar).setVisibility(View.GONE);

        textView = wrapper.findViewById(R.id.user_name);
        textView.setText(TheApp.getAppContext().getString(R.string.label_forever_online_side_menu));

        sideMenuTextView = wrapper.findViewById(R.id.user_role);
        index = AppSettings.getSideMenuMode();
        final String[] entries_side_menu = TheApp.getAppContext().getResources().getStringArray(R.array.entries_side_menu);
        sideMenuTextView.setText(entries_side_menu[index]);

        wrapper = rootView.findViewById(R.id.extended_select_start_screen);
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_start_screen);
                ArrayList<String> strings = new ArrayList<String>(Arrays.asList(entries));

                // Command 37 routes the chosen index back to onConfirm as a start screen.
                DialogFragment fragment = StatesListDialogFragment.newInstance(37,
                        TheApp.getAppContext().getString(R.string.label_select_start_screen),
                        null,
                        strings,
                        AppSettings.getStartScreen());
                fragment.setCancelable(true);
                showDialog(fragment, "tag_dialog_start_screen");
            }
        });

        wrapper.findViewById(R.id.user_avatar).setVisibility(View.GONE);

        textView = wrapper.findViewById(R.id.user_name);
        textView.setText(TheApp.getAppContext().getString(R.string.label_select_start_screen));

        startScreenTextView = wrapper.findViewById(R.id.user_role);
        index = AppSettings.getStartScreen();
        final String[] entries_start_screen = TheApp.getAppContext().getResources().getStringArray(R.array.entries_start_screen);
        startScreenTextView.setText(entries_start_screen[index]);

        return rootView;
    }

    @Override
    public void showResult(String tag, Object result) {
        // Only the pending sync result is handled here: it ends the loading state and shows a
        // toast if the fragment is still attached to an activity; any other tag goes to the base
        // class.
        if (TextUtils.equals(tag, syncTag)) {
            setLoading(false);
            FragmentActivity a = getActivity();
            if (a != null) {
                Toast.makeText(a, R.string.label_sync_time_complete, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        super.showResult(tag, result);
    }

    @Override
    public void onConfirm(int command, Object data) {
        // Each case casts data to Integer, so a null or non-integer payload would throw; the index
        // is saved first, then used to pick the label from the same array the dialog showed.
        switch (command) {
            case 9: {
                int position = (Integer) data;
                AppSettings.setFriendsOrder(position, true);
                final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_friends_order);
                friendsOrderTextView.setText(entries[position]);
            }
                break;
            case 36: {
                // Kept as an Integer and unboxed when passed to setSideMenuMode and used as an
                // array index.
                Integer index = (Integer) data;
                AppSettings.setSideMenuMode(index, true);
                final String[] entries_side_menu = TheApp.getAppContext().getResources().getStringArray(R.array.entries_side_menu);
                sideMenuTextView.setText(entries_side_menu[index]);
            }
            break;
            case 37: {
                int index = (Integer) data;
                AppSettings.setStartScreen(index, true);
                final String[] entries = TheApp.getAppContext().getResources().getStringArray(R.array.entries_start_screen);
                startScreenTextView.setText(entries[index]);

                // Only the start screen choice is reported to analytics, with the chosen index as
                // the value.
                Analytics.logEventWithValue("start_screen_change", index);
            }
            break;
        }
    }

    @Override
    protected int getListId() {
        // Gives the base class the id of the scroll view that holds this screen's content.
        return R.id.scroll_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so all checkbox fields are already set when they are configured
        // below.
        super.onActivityCreated(savedInstanceState);

        // setCompoundDrawables draws nothing useful unless bounds are set, so each arrow is sized
        // to its intrinsic width and height before it is put at the end of the checkbox.
        Drawable drawable = new ArrowDrawable(getActivity());
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        invisibleCheckBox.setCompoundDrawables(null, null, drawable, null);
        // The saved state is applied before the listener is attached, so setting the initial value
        // does not write the setting back or show a dialog.
        invisibleCheckBox.setChecked(AppSettings.isInvisibleMode());
        invisibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Invisible mode and forever online exclude each other: turning this on shows a
                // dialog and unchecks forever online, and if that box was checked its own listener
                // then runs with false, saving false and updating shortcuts, before invisible mode
                // is saved as true.
                if (isChecked) {
                    DialogFragment dlg = BaseDrawerActivity.createInvisibleDialog(5);
                    showDialog(dlg, "tag_dialog_invisible");
                    foreverOnlineCheckBox.setChecked(false);

                    Analytics.logEvent("mode_invisible_settings_on");
                }
                AppSettings.setInvisibleMode(isChecked, false);
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        optimizeImagesCheckBox.setCompoundDrawables(null, null, drawable, null);
        optimizeImagesCheckBox.setChecked(AppSettings.isOptimizeImages());
        optimizeImagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setOptimizeImages(isChecked, false);
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        readCheckBox.setCompoundDrawables(null, null, drawable, null);
        readCheckBox.setChecked(AppSettings.isMarkAsRead());
        readCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The event is logged when the box is cleared, that is, when messages will not be
                // marked as read.
                if (!isChecked) {
                    Analytics.logEvent("mode_unread_settings_on");
                }
                AppSettings.setMarkAsRead(isChecked, false);
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        loadNewsCheckBox.setCompoundDrawables(null, null, drawable, null);
        loadNewsCheckBox.setChecked(AppSettings.isLoadNews());
        loadNewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setLoadNews(isChecked, false);
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        invisibleWarningCheckBox.setCompoundDrawables(null, null, drawable, null);
        invisibleWarningCheckBox.setChecked(AppSettings.isInvisibleWarning());
        invisibleWarningCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setInvisibleWarning(isChecked, false);
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        foreverOnlineCheckBox.setCompoundDrawables(null, null, drawable, null);
        foreverOnlineCheckBox.setChecked(AppSettings.isForeverOnline());
        foreverOnlineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the invisible rule: turning this on shows a cancelable hint dialog and
                // unchecks invisible mode, whose listener then saves invisible mode as false if it
                // was on.
                if (isChecked) {
                    DialogFragment dlg = MessageDialog.newInstanceWithCancel(35,
                            3,
                            TheApp.getAppContext().getString(R.string.label_forever_online),
                            TheApp.getAppContext().getString(R.string.label_forever_online_hint),
                            TheApp.getAppContext().getString(R.string.button_ok),
                            false,
                            null,
                            0);
                    dlg.setCancelable(true);

                    showDialog(dlg, "tag_dialog_forever_online");
                    invisibleCheckBox.setChecked(false);
                }
                AppSettings.setForeverOnline(isChecked, false);

                // Runs on every change, on or off, after the setting has been saved.
                ShortcutUpdater.update();
            }
        });

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        chatWithBotCheckBox.setCompoundDrawables(null, null, drawable, null);
        chatWithBotCheckBox.setChecked(AppSettings.isChatWithBot());
        chatWithBotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setChatWithBot(isChecked, false);
            }
        });
        // The listener is attached even when the box is hidden, so visibility only affects whether
        // the user can reach it.
        chatWithBotCheckBox.setVisibility(StringUtils.isBotChatAvailable() ? View.VISIBLE : View.GONE);

        drawable = new ArrowDrawable(getActivity());
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        filterPostsCheckBox.setCompoundDrawables(null, null, drawable, null);
        filterPostsCheckBox.setChecked(AppSettings.isFilterPosts());
        filterPostsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setFilterPosts(isChecked, false);
            }
        });

        // The post filter option is only shown to users with a known birth year who are 18 or older
        VKApiUserFull user = ApiRequests.getInstance().getCurrentUser();
        // Stays false when there is no current user, no birth date, or getBirthYear returns -1, so
        // the option is hidden in those cases.
        boolean adult = false;
        if (user != null && user.bdate != null) {
            int birthYear = UserFormatter.getBirthYear(user);
            if (birthYear != -1) {
                Calendar calendar = Calendar.getInstance();

                int nowYear = calendar.get(Calendar.YEAR);

                // Only years are compared, not month and day: a user born in year Y counts as 18
                // from the start of year Y+18, even before the birthday in that year.
                int dif = nowYear - birthYear;
                if (dif >= 18) {
                    adult = true;
                }
            }
        }

        filterPostsCheckBox.setVisibility(adult ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCancel2(int command, Object data) {

    }

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads from it.
     */
    public static GeneralSettingsFragment newInstance() {
        GeneralSettingsFragment fragment = new GeneralSettingsFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

}
