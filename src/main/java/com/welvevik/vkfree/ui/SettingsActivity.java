/*
 * Hosts the settings screens in one container and keeps the toolbar title in step with whichever
 * fragment is shown. In onCreate, the intent extra "extra.type" either opens one screen directly
 * or shows the main settings list. The show* methods push sub-screens onto the back stack: most
 * use the SELECTED tag, and day theme settings use the L2 tag. currentFragment is the shared
 * state: dialog, time-picker and item callbacks are forwarded to it. Back navigation from the
 * hardware key or the toolbar goes through tryPopFragment, which pops the stack and restores
 * currentFragment and the title.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;
import app.dialog.TimePickerDialogFragment;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.AccountsSettingsFragment;
import app.ui.fragment.AttachmentsFragment;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.DayThemeSettingsFragment;
import app.ui.fragment.GeneralSettingsFragment;
import app.ui.fragment.HelpFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.NotifySettingsFragment;
import app.ui.fragment.PinSettingsFragment;
import app.ui.fragment.ProfileSettingsFragment;
import app.ui.fragment.SettingsAnalyzerFragment;
import app.ui.fragment.SettingsFragment;
import app.ui.fragment.ThemeSettingsFragment;

public class SettingsActivity extends BaseActivity implements ItemChangeListener, TimePickerDialogFragment.TimeSetListener {
    private TextView titleView;

    /**
     * Target of forwarded onConfirm, onCancel2, onTimeSelected and onItemUpdate calls, and the
     * value returned as content handler. It can be null after recreation when no tagged fragment
     * is found.
     */
    private BaseFragment currentFragment;

    /**
     * Set only when the list is shown at first start (type outside 1 to 7) or found under the MAIN
     * tag after recreation; otherwise it stays null, and a later pop assigns that null to
     * currentFragment.
     */
    private SettingsFragment mainFragment;

    /**
     * Returns true when a back stack entry was popped and false when the stack was empty, so
     * callers fall back to the default back action or finish().
     */
    private boolean tryPopFragment() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            // The lookup runs after the immediate pop, so it sees only fragments still attached.
            // For example, after opening appearance and then day theme, the stack is SELECTED then
            // L2; back pops L2, this finds the ThemeSettingsFragment, the count is 1, and the
            // appearance title returns.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_SELECTED");
            // Day theme settings are shown under the L2 tag, so the SELECTED tag can still name
            // the appearance screen beneath them. That screen stays current only when it is a
            // ThemeSettingsFragment and getBackStackEntryCount() is above zero. Otherwise the main list and its title
            // return.
            if (fragment == null || !(fragment instanceof ThemeSettingsFragment && getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                currentFragment = mainFragment;
                titleView.setText(R.string.title_settings);
            } else {
                currentFragment = (BaseFragment) fragment;
                titleView.setText(R.string.settings_title_appearance);
            }
            return true;
        }
        return false;
    }

    private void showFragment(BaseFragment fragment) {
        showFragmentWithTag(fragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_SELECTED");
    }

    /**
     * currentFragment is set before the transaction, so callbacks reach the new fragment even if
     * the commit throws. The tag serves as both fragment tag and back stack name, and
     * tryPopFragment and onCreate later find fragments by it.
     */
    private void showFragmentWithTag(BaseFragment fragment, String tag) {
        currentFragment = fragment;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are enter and exit for moving forward, then popEnter and popExit for
        // going back.
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.fade_out, R.animator.fade_in, R.animator.slide_in_right);
        try {
            // commitAllowingStateLoss lets the change go through after state was saved; such a
            // change can be lost if the activity is later recreated.
            ft.replace(R.id.fragment,currentFragment,tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            // a failed transaction is ignored
        }
    }

    public void showAboutSettings() {
        // Each show* method sets the title before the transaction, and tryPopFragment resets it on
        // back.
        titleView.setText(R.string.settings_title_about);

        showFragment(AboutFragment.newInstance());
    }

    public void showAccountSettings() {
        titleView.setText(R.string.settings_title_account_settings);

        // Without a current user the profile screen is not shown and the whole activity closes;
        // the title change above has no lasting effect.
        if (ApiRequests.getInstance().getCurrentUser() == null) {
            finish();
            return;
        }

        showFragment(ProfileSettingsFragment.newInstance());
    }

    public void showAccounts() {
        titleView.setText(R.string.label_settings_accounts);

        showFragment(AccountsSettingsFragment.newInstance());
    }

    public void showDayThemeSettings() {
        titleView.setText(R.string.label_day_theme_settings);

        // The separate L2 tag leaves the appearance screen beneath it findable under the SELECTED
        // tag when this one is popped.
        showFragmentWithTag(DayThemeSettingsFragment.newInstance(), "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_SELECTED_L2");
    }

    public void showGeneralSettings() {
        titleView.setText(R.string.settings_title_general);

        showFragment(GeneralSettingsFragment.newInstance());
    }

    public void showHelp() {
        titleView.setText(R.string.title_help);

        showFragment(HelpFragment.newInstance());
    }

    public void showNotificationSettings() {
        titleView.setText(R.string.label_settings_notifications);

        showFragment(NotifySettingsFragment.newInstance());
    }

    public void showPinSettings() {
        titleView.setText(R.string.settings_title_pin);

        showFragment(PinSettingsFragment.newInstance());
    }

    public void showAppearanceSettings() {
        titleView.setText(R.string.settings_title_appearance);

        showFragment(ThemeSettingsFragment.newInstance());
    }

    @Override
    protected BaseFragment createContentHandler() {
        // Returns whatever is current at call time, which may be null.
        return currentFragment;
    }

    @Override
    public void onConfirm(int requestCode, Object param) {
        // Dialog results go to the visible settings screen, if any.
        if (currentFragment != null) {
            currentFragment.onConfirm(requestCode, param);
        }
    }

    @Override
    public void onCancel2(int requestCode, Object param) {
        if (currentFragment != null) {
            currentFragment.onCancel2(requestCode, param);
        }
    }

    @Override
    public void onTimeSelected(String fromToTag, int hourOfDay, int minute) {
        // Only a DayThemeSettingsFragment takes time picks; when another screen is current they
        // are dropped.
        if (currentFragment != null && currentFragment instanceof DayThemeSettingsFragment) {
            ((DayThemeSettingsFragment) currentFragment).onTimeSelected(fromToTag, hourOfDay, minute);
        }
    }

    @Override
    public void onItemUpdate(int position) {
        // Item updates reach only an AttachmentsFragment; with any other current screen they are
        // dropped.
        if (currentFragment != null && currentFragment instanceof AttachmentsFragment) {
            ((AttachmentsFragment) currentFragment).onItemUpdate(position);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a settings sub-screen; only when nothing is left to pop does the
        // default back handling run.
        if (!tryPopFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window background comes from the theme's themeBackground attribute and is set before
        // the layout is inflated.
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar);

        // titleView is taken from the view addToolbarTitle returns, and every later title change
        // goes through it.
        View view = addToolbarTitle(TheApp.getContext().getString(R.string.title_settings));
        titleView = (TextView) view.findViewById(R.id.text);

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The toolbar arrow pops like back but finishes the activity when nothing is
                    // left to pop. Exceptions from either step are swallowed.
                    if(!handleBack(SettingsActivity.this)) {
                        finish();
                    }
                } catch (Exception e) {
                    // failures are ignored
                }
            }
        });

        // Runs only on first creation. After recreation the fragment manager restores the
        // fragments itself, so the else branch only finds them again by tag.
        if (savedInstanceState == null) {
            // Types 1 to 7 show one screen under the MAIN2 tag with no back stack entry, so back
            // closes the activity. Any other value, including the default 0, shows the main list.
            int type = getIntent().getIntExtra("extra.type", 0);
            if (type == 1) {
                currentFragment = ThemeSettingsFragment.newInstance();
                titleView.setText(R.string.settings_title_appearance);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 2) {
                currentFragment = HelpFragment.newInstance();
                titleView.setText(R.string.title_help);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 3) {
                currentFragment = SettingsAnalyzerFragment.newInstance20();
                titleView.setText(R.string.navdrawer_item_analyzer);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 4) {
                currentFragment = PinSettingsFragment.newInstance();
                titleView.setText(R.string.settings_title_pin);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 5) {
                currentFragment = GeneralSettingsFragment.newInstance();
                titleView.setText(R.string.settings_title_general);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 6) {
                currentFragment = AccountsSettingsFragment.newInstance();
                titleView.setText(R.string.label_settings_accounts);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else if (type == 7) {
                currentFragment = NotifySettingsFragment.newInstance();
                titleView.setText(R.string.label_settings_notifications);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, currentFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2").commit();
            } else {
                // The title keeps title_settings from addToolbarTitle.
                currentFragment = mainFragment = SettingsFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mainFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN").commit();
            }
        } else {
            // The lookups run from top of stack down: day theme (L2) first, since it sits above
            // appearance; then a SELECTED screen over the list; otherwise the single MAIN2 screen.
            // Only the day theme branch sets a title here.
            mainFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN");
            BaseFragment dayThemeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_SELECTED_L2");
            if (dayThemeFragment != null) {
                currentFragment = dayThemeFragment;
                titleView.setText(R.string.label_day_theme_settings);
            } else if (mainFragment != null) {
                currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_SELECTED");
                if (currentFragment == null) {
                    currentFragment = mainFragment;
                }
            } else {
                currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SETTINGS_MAIN2");
            }
        }
    }

    /**
     * Lets the toolbar listener trigger the same pop as the back key.
     */
    static boolean handleBack(SettingsActivity settingsActivity) {
        return settingsActivity.tryPopFragment();
    }
}
