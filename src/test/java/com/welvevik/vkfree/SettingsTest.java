/*
 * Drives the settings screen end to end under Robolectric. Each test signs the first account in
 * against the server from ServerTest, opens the main screen from the launcher, reaches settings
 * through the drawer or a direct intent, and taps rows by their visible text. Results are checked
 * in AppSettings or ApiRequests and again by reopening a screen, which proves that each setting is
 * stored and read back. clickable finds a row's tappable view, tap clicks it (as a ListView item
 * when it has no listener) and settles the screen, and the waits poll up to a timeout in
 * milliseconds.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditPrivacyActivity;
import com.welvevik.vkfree.ui.LoginActivity;
import com.welvevik.vkfree.ui.LoginDirectActivity;
import com.welvevik.vkfree.ui.MessagesActivity;
import com.welvevik.vkfree.ui.NewsActivity;
import com.welvevik.vkfree.ui.SettingsActivity;
import com.welvevik.vkfree.ui.StartupActivity;
import com.welvevik.vkfree.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiRequests;
import api.IntentFactory;
import settings.AppSettings;

/** The settings screen, reached from the drawer of the main screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
    /** Boris's row in the accounts list: his name and screen name. */
    private static final String BORIS = "Boris Lind (@boris.lind)";

    /** Signs in as Anna and opens the main screen from the launcher. */
    static NewsActivity signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the server for a real token with the first account's credentials and stores it
        // where the SDK and ServerTest.api read it.
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        // commit writes synchronously, so the prefs are stored before the launcher screen reads
        // them.
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        // The user id and the cached profile JSON in the api prefs match the token's user id 1.
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        // The launcher screen forwards to the main screen; waitFor's result is asserted non-null,
        // so a start that never reaches it within 10 s fails here.
        Intent intent = Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** The drawer's settings item opens the settings screen. */
    static SettingsActivity openSettings(NewsActivity main) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer's rows may not exist yet when openDrawer returns, so the item is polled for
        // up to 10 s before it is clicked.
        assertTrue(Screens.waitUntil(() -> clickable(main, "Settings") != null, 10000));
        clickable(main, "Settings").performClick();
        // The click only records a start request; the settings screen exists once the returned
        // intent is launched.
        Intent intent = Screens.waitFor(main, SettingsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** The clickable view that shows the text (a dialog's first), or null. */
    static View clickable(Activity activity, String text) {
        View found = null;
        // Every TextView with exactly this text is tried, and a later match overwrites an earlier
        // one, so the last match in Screens.views order wins.
        for (View view : Screens.views(activity)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                View item = view;
                // Climbs to the first ancestor that has a click listener or sits directly in a
                // ListView; reaching the root gives null, which leaves any earlier match in place.
                while (item != null && !item.hasOnClickListeners() && !(item.getParent() instanceof ListView)) {
                    item = item.getParent() instanceof View ? (View) item.getParent() : null;
                }
                if (item != null) {
                    found = item;
                }
            }
        }
        return found;
    }

    static void tap(Activity activity, String text) {
        View view = clickable(activity, text);
        assertNotNull(text + " in " + Screens.texts(activity), view);
        // clickable stops only at a listener or a ListView child, so a view without a listener is
        // a list row; it gets an item click with its position and id, as the list's item listener
        // expects.
        if (!view.hasOnClickListeners()) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        Screens.idle();
    }

    @Test
    public void generalSettingsAreStoredAndReadBack() throws Exception {
        NewsActivity main = signIn();
        SettingsActivity settings = openSettings(main);
        tap(settings, "General");
        // The General page appears asynchronously, so its checkbox is polled for before use.
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.checkbox_read) != null, 10000));

        CheckBox read = settings.findViewById(R.id.checkbox_read);
        // Mark-as-read starts ticked, and one click turns it off in AppSettings at once, with no
        // save step.
        assertTrue(read.isChecked());
        read.performClick();
        assertFalse(AppSettings.isMarkAsRead());

        // A choice in a list dialog takes effect only on SAVE; By name only is stored as 2.
        tap(settings, "Friends order");
        tap(settings, "By name only");
        tap(settings, "SAVE");
        assertEquals(2, AppSettings.getFriendsOrder());
        tap(settings, "Start screen");
        tap(settings, "Messages");
        tap(settings, "SAVE");

        // the settings reopened show what was stored, and the drawer's toggle reads the same setting
        settings.finish();
        // extra.type 5 opens straight onto the page with checkbox_read, so the values come from
        // storage and not from the old screen's views.
        SettingsActivity again = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.type", 5));
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_read)).isChecked());
        assertTrue(Screens.texts(again).contains("By name only"));
        main.finish();
        NewsActivity news = Screens.launch(new Intent(context, NewsActivity.class));
        // The drawer's btn_no_read toggle is checked because mark-as-read was switched off above.
        assertTrue(((android.widget.ToggleButton) news.findViewById(R.id.btn_no_read)).isChecked());
        // the app starts again on the chosen start screen
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        // The launcher now forwards to MessagesActivity, the start screen saved above.
        assertNotNull(Screens.waitFor(Screens.launch(launcher), MessagesActivity.class.getName(), 10000));

        // the language picked in the list is the one each screen built afterwards speaks
        SettingsActivity root = Screens.launch(new Intent(context, SettingsActivity.class));
        tap(root, "Language");
        tap(root, "German");
        // Saving German stores index 4 and finishes the settings screen, so the next screen is
        // built with the new locale.
        tap(root, "SAVE");
        assertEquals(4, AppSettings.getLanguage(context));
        assertTrue(root.isFinishing());
        SettingsActivity german = Screens.launch(new Intent(context, SettingsActivity.class));
        // A freshly built screen's configuration carries locale de.
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aPickedThemeIsStoredAndAppliedWhenTheScreenIsBuiltAgain() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "Appearance");
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.themes_selector) != null, 10000));
        // With night mode off, the day-theme block is hidden and only the theme picker shows; the
        // night-mode test checks the reverse.
        assertEquals(View.GONE, settings.findViewById(R.id.day_theme_settings).getVisibility());
        settings.findViewById(R.id.themes_selector).performClick();
        Screens.idle();
        // Picking the theme_dark1_selector cell in the dialog stores index 16, which is labelled
        // Dark blue below.
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_dark1_selector).performClick();
        Screens.idle();
        assertEquals(16, AppSettings.getThemeIndex());
        // the app starts again from its launcher, and each screen it builds has the new theme
        assertNotNull(Screens.waitFor(settings, StartupActivity.class.getName(), 5000));
        SettingsActivity again = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.type", 1));
        // extra.type 1 opens the appearance page directly; the rebuilt screen's theme resource,
        // status bar colour and selector label all follow the stored index.
        assertEquals(R.style.Theme_VK_Main_ThemeDark_Blue, (int) shadowOf(again).callGetThemeResId());
        assertEquals(context.getColor(R.color.theme_themedark_blue_color_primary_dark), again.getWindow().getStatusBarColor());
        assertEquals("Dark blue", ((TextView) again.findViewById(R.id.themes_selector)).getText().toString());
    }

    @Test
    public void withTheNightModeOnTheDayThemeHoursArePickedAndDecideTheNight() throws Exception {
        NewsActivity main = signIn();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer's night button turns night mode on at once, which makes the appearance page
        // show the day-theme hours instead of the theme picker.
        main.findViewById(R.id.btn_night).performClick();
        assertTrue(AppSettings.isNightModeEnabled());
        SettingsActivity settings = Screens.launch(new Intent(context, SettingsActivity.class));
        tap(settings, "Appearance");
        // 07:00 - 22:00 is the default day span, shown as the row's summary.
        assertTrue(Screens.waitUntil(() -> Screens.texts(settings).contains("07:00 - 22:00"), 10000));
        assertEquals(View.GONE, settings.findViewById(R.id.themes_selector).getVisibility());

        tap(settings, "Day theme");
        tap(settings, "Day theme starts");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker as a user would, and the value is stored only when the
        // positive button is pressed.
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitUntil(() -> Screens.texts(settings).contains("06:30"), 10000));
        // The start is stored as zero-padded HH:mm text.
        assertEquals("06:30", AppSettings.getDayThemeStart());

        settings.onBackPressed();
        // Back returns to the appearance page, whose summary rereads both ends and now shows 06:30
        // - 22:00.
        assertTrue(Screens.waitUntil(() -> Screens.texts(settings).contains("06:30 - 22:00"), 10000));
        // night runs from the day theme's end to its start, over midnight
        assertTrue(AppSettings.isNightTime(23, 0));
        // The day start is inclusive: 06:29 is still night, while 06:30 is already day.
        assertTrue(AppSettings.isNightTime(6, 29));
        assertFalse(AppSettings.isNightTime(6, 30));
    }

    @Test
    public void theDayThemeScreenRebuiltByTheSystemStillTakesThePickedHour() throws Exception {
        NewsActivity main = signIn();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        main.findViewById(R.id.btn_night).performClick();
        org.robolectric.android.controller.ActivityController<SettingsActivity> controller =
                org.robolectric.Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        Screens.idle();
        tap(controller.get(), "Appearance");
        assertTrue(Screens.waitUntil(() -> Screens.texts(controller.get()).contains("07:00 - 22:00"), 10000));
        tap(controller.get(), "Day theme");

        // recreate destroys the screen and builds a new one from its saved state; the day-theme
        // page must come back with a working time picker.
        controller.recreate();
        Screens.idle();
        // controller.get now returns the rebuilt instance, not the one tapped before.
        SettingsActivity settings = controller.get();
        tap(settings, "Day theme starts");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("06:30", AppSettings.getDayThemeStart());
    }

    @Test
    public void accountsAreAddedSwitchedRemovedAndSignedOut() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "Accounts");
        ViewGroup list = settings.findViewById(R.id.list_accounts);
        // The list starts with two rows: the signed-in account and, last, the add-account row.
        assertTrue(Screens.waitUntil(() -> list != null && list.getChildCount() == 2, 10000));

        // the last row adds an account through the sign-in form
        list.getChildAt(1).performClick();
        Intent add = Screens.waitFor(settings, LoginDirectActivity.class.getName(), 10000);
        assertNotNull(add);
        Activity direct = Screens.launch(add);
        ((EditText) direct.findViewById(R.id.edit_username)).setText("boris@example.com");
        ((EditText) direct.findViewById(R.id.edit_password)).setText("boris-pass");
        direct.findViewById(R.id.sign_in_button).performClick();
        assertTrue(Screens.waitUntil(direct::isFinishing, 10000));
        // Robolectric does not deliver the sign-in screen's result by itself, so RESULT_OK is
        // handed to settings by hand, and settings then lists the new account.
        shadowOf(settings).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(Screens.texts(settings).toString(), Screens.waitUntil(() -> Screens.texts(settings).contains(BORIS), 10000));
        // Adding an account also makes it the current user.
        assertEquals("Boris Lind", ApiRequests.getInstance().getCurrentUser().full_name);

        // a tap on Anna's row switches back to her
        tap(settings, "Anna Berg (@anna.berg)");
        // Switching asks for confirmation; after YES the first account is current again and both
        // accounts stay stored.
        tap(settings, "YES");
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);
        assertEquals(2, ApiRequests.getInstance().getAccounts().size());

        // Boris's delete button signs him out, and Anna stays
        View boris = clickable(settings, BORIS);
        // The delete button is looked up inside the row that clickable returned, and its
        // confirmation then gets YES.
        boris.findViewById(R.id.delete).performClick();
        Screens.idle();
        tap(settings, "YES");
        assertTrue(Screens.waitUntil(() -> !Screens.texts(settings).contains(BORIS), 10000));
        assertEquals(1, ApiRequests.getInstance().getAccounts().size());
        // Deleting the account that is not current removes only that one and leaves the current
        // user unchanged.
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);

        // signing out of the last account leaves nobody signed in, and the start asks for a sign-in
        settings.onBackPressed();
        Screens.idle();
        tap(settings, "Sign out");
        tap(settings, "YES");
        // Signing out of the last account closes settings and clears the current user, so the
        // launcher then forwards to LoginActivity.
        assertTrue(Screens.waitUntil(settings::isFinishing, 10000));
        assertNull(ApiRequests.getInstance().getCurrentUser());
        Activity start = Screens.launch(context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader"));
        assertNotNull(Screens.waitFor(start, LoginActivity.class.getName(), 10000));
    }

    @Test
    public void privacySettingsComeFromTheServerAndAChangeIsSavedThere() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "Account");
        tap(settings, "Privacy");
        Intent intent = Screens.waitFor(settings, EditPrivacyActivity.class.getName(), 10000);
        assertNotNull(intent);
        Activity privacy = Screens.launch(intent);
        // The rows come from the server, so the page is polled until the message-privacy row
        // appears; Everyone is its value before the change.
        assertTrue(Screens.waitUntil(() -> Screens.texts(privacy).contains("Who can message me"), 10000));
        assertTrue(Screens.texts(privacy).contains("Everyone"));
        tap(privacy, "Who can message me");
        tap(privacy, "Friends only");
        // SAVE sends the change to the server, and the row then shows Friends only.
        tap(privacy, "SAVE");
        assertTrue(Screens.waitUntil(() -> Screens.texts(privacy).contains("Friends only"), 10000));

        // A second privacy screen built from IntentFactory loads its values afresh and still shows
        // Friends only.
        Activity again = Screens.launch(IntentFactory.getPrivacyIntent());
        assertTrue(Screens.waitUntil(() -> Screens.texts(again).contains("Friends only"), 10000));
        assertTrue(Screens.texts(again).contains("Everyone"));
    }

    /** The web page the web screen of the intent loads. */
    private static String pageOf(Intent intent) throws Exception {
        // Fails unless the intent targets WebActivity.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        Activity web = Screens.launch(intent);
        for (View view : Screens.views(web)) {
            if (view instanceof WebView) {
                // Returns the URL loaded by the first WebView met, or null when the screen has
                // none.
                return shadowOf((WebView) view).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void theAboutPageOpensHelpTermsLicencesAndPrivacy() throws Exception {
        NewsActivity main = signIn();
        SettingsActivity settings = openSettings(main);
        tap(settings, "About");
        tap(settings, "Version");
        // The version dialog shows the app's version name and is then dismissed, so the later taps
        // reach the About list.
        assertTrue(Screens.texts(settings).toString(), Screens.texts(settings).contains("Version " + TheApp.getVersionName()));
        ShadowDialog.getLatestDialog().dismiss();

        tap(settings, "Help");
        // Each link row starts WebActivity within 5 s, and pageOf checks which page it loads.
        assertEquals("https://m.vk.ru/support", pageOf(Screens.waitFor(settings, WebActivity.class.getName(), 5000)));
        tap(settings, "Terms of use");
        assertEquals("https://m.vk.ru/terms", pageOf(Screens.waitFor(settings, WebActivity.class.getName(), 5000)));
        tap(settings, "Open source licences");
        assertEquals("file:///android_asset/licenses.html", pageOf(Screens.waitFor(settings, WebActivity.class.getName(), 5000)));
        // The licences page is a packaged asset, so its presence is checked as well as the URL.
        assertNotNull(context.getAssets().open("licenses.html"));
        tap(settings, "Privacy policy");
        assertEquals("https://m.vk.ru/privacy", pageOf(Screens.waitFor(settings, WebActivity.class.getName(), 5000)));

        // the drawer's help item opens the support pages too
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        tap(main, "Help");
        // The drawer's Help row leads to the same support page.
        assertEquals("https://m.vk.ru/support", pageOf(Screens.waitFor(main, WebActivity.class.getName(), 10000)));
    }

    @Test
    public void notificationSettingsAreStoredAndReadBack() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "Notifications");
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.checkbox_vibrate) != null, 10000));
        // With every event type on, the Events summary lists all of them.
        assertTrue(Screens.texts(settings).contains("Messages, Friend requests, Comments and replies, Mentions, Wall posts"));

        tap(settings, "Events");
        tap(settings, "Mentions");
        tap(settings, "SAVE");
        // Unticking Mentions clears the bit of value 8 from the full mask: 0xFF & ~8 = 0xF7 = 247.
        assertEquals(0xFF & ~8, AppSettings.getNotificationFlags());
        tap(settings, "Notification content");
        tap(settings, "Show neither");
        tap(settings, "SAVE");
        // Show neither is stored as 2.
        assertEquals(2, AppSettings.getNotifyPrivacy());
        settings.findViewById(R.id.checkbox_vibrate).performClick();
        assertFalse(AppSettings.isVibrateEnabled());

        // no sound picked in the system's picker makes the notifications silent (once the sound's title is read)
        TextView sound = settings.findViewById(R.id.sound_selector).findViewById(R.id.user_role);
        // The sound row holds the loading label until its title is read, so the click waits for
        // that first.
        assertTrue(Screens.waitUntil(() -> !sound.getText().toString().equals(context.getString(R.string.label_loading)), 10000));
        settings.findViewById(R.id.sound_selector).performClick();
        // The click starts the system ringtone picker for a result; the empty result intent
        // carries no picked ringtone URI.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertTrue(Screens.waitUntil(() -> Screens.texts(settings).contains("Silent"), 10000));
        assertTrue(AppSettings.isNotificationSoundSilent());

        // turned off, the notifications' other settings can't be changed
        settings.findViewById(R.id.checkbox_notifications).performClick();
        assertFalse(AppSettings.isNotificationsEnabled());
        // Turning notifications off disables dependent rows such as vibrate.
        assertFalse(settings.findViewById(R.id.checkbox_vibrate).isEnabled());

        settings.finish();
        // extra.type 7 opens straight onto the notifications page, and every change above reads
        // back from storage, including an Events summary without Mentions.
        SettingsActivity again = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.type", 7));
        assertTrue(Screens.waitUntil(() -> Screens.texts(again).contains("Silent"), 10000));
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_notifications)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_vibrate)).isChecked());
        assertTrue(Screens.texts(again).contains("Messages, Friend requests, Comments and replies, Wall posts"));
        assertTrue(Screens.texts(again).contains("Show neither"));
    }

    @Test
    public void theAccountPageShowsTheUserAndOpensItsWebPagesAndTheBlackList() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "Account");
        assertTrue(Screens.waitUntil(() -> Screens.texts(settings).contains("Anna Berg"), 10000));
        tap(settings, "Change password");
        Intent web = Screens.waitFor(settings, WebActivity.class.getName(), 5000);
        // The change-password page is opened with cookies cleared, and a toast asks for a sign-in
        // on the web page.
        assertTrue(web.getBooleanExtra("arg.EXTRA_CLEAR_COOKIE", false));
        assertEquals("https://m.vk.ru/settings?act=change_password", pageOf(web));
        assertEquals("Sign in on the web page to continue", ShadowToast.getTextOfLatestToast());
        // the black list is its own screen: its intent is what this page gives
        tap(settings, "Blocked users");
        // The screen is matched by class name only; its intent is checked, but the screen is not
        // started.
        Intent blackList = Screens.waitFor(settings, "com.welvevik.vkfree.ui.BlackListActivity", 5000);
        assertEquals(4, blackList.getIntExtra("EXTRA_TYPE", -1)); // the black list (0 is the likes list)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletHelpOpensInsideTheSettings() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        tap(settings, "About");
        tap(settings, "Help");
        // On a sw600dp screen no WebActivity starts, so waitFor gives null after 500 ms and the
        // page loads in a WebView inside settings.
        assertNull(Screens.waitFor(settings, WebActivity.class.getName(), 500));
        assertTrue(Screens.texts(settings).contains("Help"));
        WebView page = null;
        for (View view : Screens.views(settings)) {
            // Keeps the last WebView in Screens.views order.
            page = view instanceof WebView ? (WebView) view : page;
        }
        assertEquals("https://m.vk.ru/support", shadowOf(page).getLastLoadedUrl());
    }
}
