/*
 * Drives the app's PIN flows on Robolectric screens. Each test reaches a PIN screen (a
 * StartActivity) from the settings, the launcher or a direct intent, and types digits into its one
 * text field. It then checks what AppSettings stored, which screen was started next, or which
 * views are shown. The helpers input and type find the field and run the main looper after each
 * entry. pinSettings signs in and can store a PIN before the settings are opened, and the tests
 * also set or read the PIN and fingerprint state in AppSettings directly.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewsActivity;
import com.welvevik.vkfree.ui.SettingsActivity;
import com.welvevik.vkfree.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import settings.AppSettings;

/** The PIN: set in the settings, asked for at the start and in front of a screen, changed, removed. */
@RunWith(RobolectricTestRunner.class)
public class PinTest extends ServerTest {
    /**
     * Every PIN screen is a StartActivity, so Screens.waitFor matches the next started screen
     * against this class name, and the intent's EXTRA_TYPE tells the modes apart.
     */
    private static final String START = StartActivity.class.getName();

    /** The PIN screen's hidden field the digits are typed into. */
    private static EditText input(Activity pin) {
        // Takes the first EditText in the screen's view tree; a screen without one yields null,
        // and type then fails when it calls setText on it.
        for (View view : Screens.views(pin)) {
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        return null;
    }

    private static void type(Activity pin, String digits) {
        // The whole entry is set at once rather than digit by digit, and the looper is then run so
        // the screen has reacted (stored, cleared or finished) before the caller asserts.
        input(pin).setText(digits);
        Screens.idle();
    }

    /** The PIN settings screen after sign-in, with the PIN row's check box; a given PIN is set first. */
    private SettingsActivity pinSettings(String pin) throws Exception {
        NewsActivity main = SettingsTest.signIn();
        // The PIN is stored before the settings open, so the screen comes up in its PIN-set state,
        // offering for instance "Change PIN".
        if (pin != null) {
            AppSettings.setPin(pin, true);
        }
        SettingsActivity settings = SettingsTest.openSettings(main);
        SettingsTest.tap(settings, "PIN code");
        // The check box exists only once the "PIN code" row has been tapped and its page is shown,
        // so this waits up to ten seconds for it.
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.checkbox_pincode) != null, 10000));
        return settings;
    }

    private Activity launcher() throws Exception {
        // Starts the app the way the home screen would, through the package manager's launch
        // intent, so the start-up PIN check runs.
        return Screens.launch(context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader"));
    }

    @Test
    public void aPinSetInTheSettingsIsAskedForAtTheStartAndAWrongOneIsRefused() throws Exception {
        // With no PIN stored, ticking the box starts the PIN screen in its setting mode.
        SettingsActivity settings = pinSettings(null);
        settings.findViewById(R.id.checkbox_pincode).performClick();
        Intent set = Screens.waitFor(settings, START, 10000);
        assertNotNull(set);
        Activity pin = Screens.launch(set);
        assertTrue(Screens.texts(pin).contains("Set a PIN"));
        // The setting screen takes eight digits, the PIN and its repeat: "12341234" stores only
        // "1234" and closes the screen.
        type(pin, "12341234");
        assertTrue(pin.isFinishing());
        assertEquals("1234", AppSettings.getPinCode());

        // the start goes to the PIN screen of the stored account
        Intent ask = Screens.waitFor(launcher(), START, 10000);
        assertNotNull(ask);
        Activity check = Screens.launch(ask);
        assertTrue(Screens.texts(check).contains("Enter your PIN"));
        // A wrong PIN keeps the screen open and starts no news screen within half a second. The
        // field is then emptied for the next try.
        type(check, "4321");
        assertFalse(check.isFinishing());
        assertNull(Screens.waitFor(check, NewsActivity.class.getName(), 500));
        assertTrue(Screens.waitUntil(() -> input(check).length() == 0, 5000));
        type(check, "1234");
        assertNotNull(Screens.waitFor(check, NewsActivity.class.getName(), 5000));
        assertTrue(check.isFinishing());
    }

    @Test
    public void twoDifferentNewPinsAreNotStoredAndThreeWrongOnesOfferHelp() throws Exception {
        // Opened straight in the type-3 mode, the one the change flow below uses for the new PIN.
        // The halves of "12344321" differ, so nothing is stored and the screen stays open.
        Activity pin = Screens.launch(new Intent(context, StartActivity.class).putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 3));
        type(pin, "12344321");
        assertFalse(pin.isFinishing());
        assertNull(AppSettings.getPinCode());

        AppSettings.setPin("1234", true);
        Activity check = Screens.launch(new Intent(context, StartActivity.class).putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 0));
        View forgot = check.findViewById(R.id.text_forgot);
        // The help text is still hidden before each of the three wrong entries and shows after the
        // third. Each round waits for the field to empty so the next entry counts as a new
        // attempt.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, forgot.getVisibility());
            type(check, "0000");
            assertTrue(Screens.waitUntil(() -> input(check).length() == 0, 5000));
        }
        assertEquals(View.VISIBLE, forgot.getVisibility());
    }

    @Test
    public void thePinIsChangedAndThenRemovedFromTheSettings() throws Exception {
        SettingsActivity settings = pinSettings("1234");
        assertTrue(Screens.texts(settings).contains("Change PIN"));
        SettingsTest.tap(settings, "Change PIN");
        // Changing the PIN asks for the old one first, and only after it is the type-3 screen
        // started for the new PIN, again entered twice as eight digits.
        Activity old = Screens.launch(Screens.waitFor(settings, START, 10000));
        type(old, "1234");
        // the old PIN given, the new one is set
        Intent next = Screens.waitFor(old, START, 5000);
        assertEquals(3, next.getIntExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", -1));
        type(Screens.launch(next), "56785678");
        assertEquals("5678", AppSettings.getPinCode());

        // Unticking the box while a PIN is set asks for the PIN; the right one clears both the PIN
        // and the stored account id.
        settings.findViewById(R.id.checkbox_pincode).performClick();
        Activity remove = Screens.launch(Screens.waitFor(settings, START, 10000));
        type(remove, "5678");
        assertTrue(remove.isFinishing());
        assertNull(AppSettings.getPinCode());
        assertNull(AppSettings.getAccountId());
        // the start goes straight to the main screen again
        assertNotNull(Screens.waitFor(launcher(), NewsActivity.class.getName(), 10000));
    }

    @Test
    public void aScreenOpenedWithTheCheckAsksForThePinFirst() throws Exception {
        AppSettings.setPin("1234", true);
        // With extra.VERIFY_PIN set, the settings screen starts a type-4 PIN screen for a result.
        SettingsActivity screen = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.VERIFY_PIN", true));
        Intent verify = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(4, verify.getIntExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", -1));
        Activity pin = Screens.launch(verify);
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The PIN screen's RESULT_OK is handed to the settings screen through its shadow, and with
        // it the screen stays open.
        shadowOf(screen).receiveResult(verify, Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());

        // backing out of the check closes the screen
        SettingsActivity other = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.VERIFY_PIN", true));
        // A RESULT_CANCELED from the PIN check finishes the screen.
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void theFingerprintIsTurnedOnWithThePinAndLetsTheUserInAtTheStart() throws Exception {
        // Hardware detected, one enrolled fingerprint and a secure keyguard are all set on the
        // shadows before the settings open; with them the fingerprint box is visible.
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        SettingsActivity settings = pinSettings("1234");
        View box = settings.findViewById(R.id.checkbox_fingerprint);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        // Turning fingerprint on is confirmed with the PIN on a StartActivity screen.
        Activity enable = Screens.launch(Screens.waitFor(settings, START, 10000));
        type(enable, "1234");
        assertTrue(AppSettings.isFingerprintEnabled());

        Activity check = Screens.launch(Screens.waitFor(launcher(), START, 10000));
        assertEquals(View.VISIBLE, check.findViewById(R.id.fingerprint_container).getVisibility());
        // A failed scan shows the retry message and the screen stays. The later success starts the
        // news screen without any PIN typed.
        fingerprints.authenticationFails();
        Screens.idle();
        assertTrue(Screens.texts(check).contains("Fingerprint not recognised, try again"));
        fingerprints.authenticationSucceeds();
        Intent main = Screens.waitFor(check, NewsActivity.class.getName(), 5000);
        assertNotNull(main);

        // turned off again with the PIN
        SettingsActivity again = Screens.launch(new Intent(context, SettingsActivity.class).putExtra("extra.type", 4));
        CheckBox on = again.findViewById(R.id.checkbox_fingerprint);
        assertTrue(on.isChecked());
        on.performClick();
        Intent disable = Screens.waitFor(again, START, 10000);
        assertEquals(6, disable.getIntExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", -1));
        type(Screens.launch(disable), "1234");
        assertFalse(AppSettings.isFingerprintEnabled());
    }
}
