/*
 * Checks that the chat background's menu item is gated by premium. Each test opens a friend's chat
 * first, and afterwards clears three store purchases so the next test starts unpaid. With nothing
 * bought, the item opens the premium screen: its bonus button shares the store page, and a
 * purchase attempt ends on the error screen with premium still off. With all three purchases held
 * by the billing service, the screen marks two rows "Purchased" and hides the bonus button, and
 * the background item no longer opens the premium screen.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.PremiumActivity;
import com.welvevik.vkfree.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.AppSettings;
import store.BillingService;

/**
 * The chat's background is premium: its menu item opens the premium screen (PremiumActivity) with the
 * store's products, where a purchase comes back unpaid from the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends SignedInTest {
    /**
     * The friend's chat opened before each test; both tests click its background menu item and
     * watch what it starts.
     */
    private Activity chat;

    @Before
    public void openBorissChat() throws Exception {
        Activity messages = MessagesTest.openMessages(context);
        // The message list fills from the server in the background, so the friend's row is awaited
        // for up to 30 seconds before it is opened.
        assertTrue(Screens.waitUntil(() -> MessagesTest.row(messages, "Boris Lind") != null, 30000));
        chat = ChatTest.openChat(messages, "Boris Lind");
    }

    @After
    public void takeBackPurchases() {
        // Resets every purchase the second test sets, so a later test does not find premium
        // already unlocked.
        BillingService.setPurchased(StringUtils.getSuperPackSku(), false);
        BillingService.setPurchased(StringUtils.getAdRemovalSku(), false);
        BillingService.setPurchased(StringUtils.getPasswordProtectionSku(), false);
    }

    /** The description of the product's row, or "Purchased" for one the user has. */
    private static String subtitle(Activity premium, String title) {
        for (View view : Screens.views(premium)) {
            // Matches a visible title view by its text, then reads the subtitle from the same
            // parent, so a row's title and subtitle must be siblings.
            if (view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
                return ((TextView) ((View) view.getParent()).findViewById(R.id.subtitle)).getText().toString();
            }
        }
        // Null when no visible row carries that title; a caller that dereferences the result
        // throws instead of failing an assertion.
        return null;
    }

    private Activity openPremiumFromTheChatBackground() throws Exception {
        shadowOf(chat).clickMenuItem(R.id.id_bg);
        Activity premium = follow(chat, PremiumActivity.class);
        // The products arrive after the screen starts, so the "No ads" row is awaited before
        // anything on the screen is read.
        waitForText(premium, "No ads");
        return premium;
    }

    @Test
    public void anUnpaidPurchaseKeepsTheChatBackgroundLocked() throws Exception {
        Activity premium = openPremiumFromTheChatBackground();
        assertTrue(Screens.texts(premium).contains("$1.99"));
        assertFalse(Screens.texts(premium).contains("Purchased"));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.btn_bonus).getVisibility());
        // the bonus shares the app's store page and unlocks nothing by itself
        premium.findViewById(R.id.btn_bonus).performClick();
        // Takes the intent the click started without running the main loop, since the bonus starts
        // its chooser right away.
        Intent bonus = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, bonus.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the shared text must end with
        // the store page's id query for this app's package.
        assertTrue(((Intent) bonus.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("?id=" + context.getPackageName()));
        assertFalse(AppSettings.isPremium());

        // Asking for "No ads" while the billing service reports it unpaid leads to the error
        // screen, and no row may turn to "Purchased".
        clickable(premium, "No ads").performClick();
        assertNotNull(Screens.waitFor(premium, "com.welvevik.vkfree.ui.ErrorActivity", 10000));
        assertFalse(AppSettings.isPremium());
        assertFalse(StringUtils.isAdRemovalPurchased(false));
        assertFalse(Screens.texts(premium).contains("Purchased"));

        // With premium still off, the background item opens the premium screen again.
        shadowOf(chat).clickMenuItem(R.id.id_bg);
        assertNotNull(Screens.waitFor(chat, PremiumActivity.class.getName(), 10000));
    }

    @Test
    public void purchasesTheStoreHoldsShowAndUnlockTheChatBackground() throws Exception {
        // Marks the purchases held before the screen opens, so the screen reads them when it loads
        // its products.
        BillingService.setPurchased(StringUtils.getSuperPackSku(), true);
        BillingService.setPurchased(StringUtils.getAdRemovalSku(), true);
        BillingService.setPurchased(StringUtils.getPasswordProtectionSku(), true);
        Activity premium = openPremiumFromTheChatBackground();
        assertEquals("Purchased", subtitle(premium, "No ads"));
        assertEquals("Purchased", subtitle(premium, "PIN protection"));
        // Throws rather than failing if the "Themes" row is not shown, since subtitle returns null
        // then.
        assertFalse(subtitle(premium, "Themes").equals("Purchased"));
        assertEquals(View.GONE, premium.findViewById(R.id.btn_bonus).getVisibility());
        assertTrue(AppSettings.isPremium());

        shadowOf(chat).clickMenuItem(R.id.id_bg);
        // With premium on, waitFor gives null once its 2-second limit passes without the premium
        // screen starting; the short limit keeps this negative check quick.
        assertNull(Screens.waitFor(chat, PremiumActivity.class.getName(), 2000));
    }
}
