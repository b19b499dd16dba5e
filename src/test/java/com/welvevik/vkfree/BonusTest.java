/*
 * Opens each bonus task screen by intent with a TapUser in the extra and taps its button. The
 * community task should add the user to the group and hand the user back with RESULT_OK. The
 * install task should start a store details intent for the package, and the invite task a chooser
 * carrying the app's store page. Each test starts from a signed-in session.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;
import com.welvevik.vkfree.ui.TapInstallAppActivity;
import com.welvevik.vkfree.ui.TapInviteUserActivity;
import com.welvevik.vkfree.ui.TapJoinGroupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bonus tasks. No line of the app starts them, so each is started by intent with the user's
 * tasks in extra.EXTRA_TAP_USER, as their caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusTest extends ServerTest {
    @Before
    public void signIn() throws Exception {
        // Signs in before each test and finishes the screen signIn returns, since only the
        // signed-in state is needed here.
        SignedInTest.signIn(context).finish();
    }

    /**
     * Launches the screen with the user under the extra key and clicks its button, which starts
     * the task; each caller then checks what follows.
     */
    private <T extends Activity> T open(Class<T> screen, TapUser user) throws Exception {
        T task = Screens.launch(new Intent(context, screen).putExtra("extra.EXTRA_TAP_USER", user));
        task.findViewById(R.id.button).performClick();
        return task;
    }

    @Test
    public void joiningTheCommunityMakesTheUserAMemberAndHandsTheUserBack() throws Exception {
        TapJoinGroupActivity task = open(TapJoinGroupActivity.class, new TapUser(12, null));
        assertTrue(Screens.texts(task).contains("Join the community"));
        assertTrue(Screens.waitUntil(() -> Screens.texts(task).contains("You have joined the community"), 10000));
        // After joining, group 12's member list holds the earlier member 2 followed by the
        // signed-in account 1.
        assertEquals("[2,1]", server.community(12).getJSONArray("members").toString());
        task.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        // Pressing back sets the result, and the TapUser returned under extra.user carries the
        // joined group id 12.
        assertEquals(12, ((TapUser) shadowOf(task).getResultIntent().getParcelableExtra("extra.user")).groupId);
    }

    @Test
    public void theAppToInstallOpensOnItsStorePage() throws Exception {
        TapInstallAppActivity task = open(TapInstallAppActivity.class, new TapUser(0, "org.example.boats"));
        assertEquals("market://details?id=org.example.boats", Screens.waitForNext(task, 10000).getDataString());
    }

    @Test
    public void aFriendIsSentTheAppsStorePage() throws Exception {
        TapInviteUserActivity task = open(TapInviteUserActivity.class, new TapUser(0, null));
        // The started intent wraps the share intent in EXTRA_INTENT, and its text is the app's
        // store page.
        Intent share = Screens.waitForNext(task, 10000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.welvevik.reader", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
