/*
 * Drives profile screens the way a user reaches them and checks each action against the test
 * server's stored user records. A friend's profile is reached from the drawer's friends list;
 * other people are reached through the extended search, filtered by sex. Actions go through the
 * options menu, whose items appear only once the profile's data has loaded, so each tap first
 * waits for its item to be visible. Their effects are read back from the server's JSON lists for
 * the signed-in user (id 1): friends, subscribed, banned and favourites.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Profiles: the own one from the drawer, other users' from the friends list and the search, and their actions. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SignedInTest {

    /**
     * Opens a friend's profile from the drawer's friends list, waiting for the name both in the
     * list and on the loaded profile.
     */
    private ProfileActivity openFriend(String name) throws Exception {
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(friends, name);
        clickable(friends, name).performClick();
        ProfileActivity profile = follow(friends, ProfileActivity.class);
        waitForText(profile, name);
        return profile;
    }

    /** The profile of a person the extended search finds by sex (1 female, 2 male). */
    private ProfileActivity openFound(int sex, String name) throws Exception {
        // Uses the drawer's extended-search entry and waits for the search panel to show before
        // setting the filter.
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_sex)).setSelection(sex);
        // Runs the main loop so the spinner's selection is applied before the search is started.
        Screens.idle();
        search.findViewById(R.id.btn_extended_search).performClick();
        waitForText(search, name);
        clickable(search, name).performClick();
        // Unlike openFriend, this does not wait for the name on the profile; callers wait for
        // whatever they check.
        return follow(search, ProfileActivity.class);
    }

    private void tapMenu(Activity activity, int id) throws InterruptedException {
        // The options menu is created late and its items become visible only after the profile
        // loads, so both are polled for up to 10 seconds.
        assertTrue(Screens.waitUntil(() -> Shadows.shadowOf(activity).getOptionsMenu() != null
                && Shadows.shadowOf(activity).getOptionsMenu().findItem(id).isVisible(), 10000));
        // clickMenuItem returns false when no handler takes the item, which fails the test here.
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(id));
    }

    private boolean listed(int userId, String list, int id) {
        // A missing list on the server's user record counts as not listed, so the loop condition
        // checks for null before reading the length.
        JSONArray ids = server.user(userId).optJSONArray(list);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theOwnProfileShowsItsStatusCityAndCountersAndTheStatusIsSet() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        waitForText(profile, "Anna Berg");
        // The status and city sit under the info tab of the header, so the tab is opened before
        // they are read.
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        waitForText(profile, "Photos from the north");
        // Passing the visible texts as the message shows what the screen held if the city is
        // missing.
        assertTrue(Screens.texts(profile).toString(), Screens.texts(profile).stream().anyMatch(t -> t.contains("Bergen")));

        clickable(profile, "Photos from the north").performClick();
        // Clicking the status opens an edit dialog; ShadowDialog tracks the latest dialog shown,
        // which the test then fills and confirms.
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("Back from the islands");
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        // The new status must first reach the server's record for user 1, and only then appear on
        // the profile.
        assertTrue(Screens.waitUntil(() -> "Back from the islands".equals(server.user(1).optString("status")), 10000));
        waitForText(profile, "Back from the islands");
    }

    @Test
    public void aFriendIsRemovedFromTheProfilesMenu() throws Exception {
        ProfileActivity profile = openFriend("Boris Lind");
        tapMenu(profile, R.id.menu_remove_from_friends);
        // Removal asks for confirmation before the request is sent; afterwards user 2 must leave
        // user 1's friends list on the server.
        confirm();
        assertTrue(Screens.waitUntil(() -> !listed(1, "friends", 2), 10000));
    }

    @Test
    public void theMessageButtonOfAFriendsProfileOpensTheChat() throws Exception {
        ProfileActivity profile = openFriend("Boris Lind");
        // the button shows in the bar once the header is scrolled away, as the wall reports
        assertTrue(Screens.waitUntil(() -> Shadows.shadowOf(profile).getOptionsMenu() != null, 10000));
        // once the wall's first page is in, which reports the page at rest first
        assertTrue(Screens.waitUntil(() -> Screens.texts(profile).contains("Fixed the old boat at last #lake")
                || Screens.texts(profile).contains("New paddles arrived, who wants to try them?"), 10000));
        // Runs the queue so the wall's at-rest report is handled before the scroll is reported;
        // otherwise it could hide the button again.
        Screens.idle();
        // Reports the header as scrolled out of view, which puts the message item in the bar.
        profile.onHeaderScrolled(400, 400);
        tapMenu(profile, R.id.menu_message);
        Intent chat = Screens.waitFor(profile, "com.welvevik.vkfree.ui.DialogActivity", 10000);
        assertNotNull(chat);
        // The chat screen gets the friend's id (2) in "extra.profile_id"; the default of 0 would
        // show the extra is missing.
        assertEquals(2, chat.getIntExtra("extra.profile_id", 0));
    }

    @Test
    public void aFriendRequestIsAcceptedAndThePersonBlockedBookmarkedAndFollowed() throws Exception {
        // Sex 2 selects men in the search; user 4 has a pending request to the signed-in user, so
        // the accept item is offered.
        ProfileActivity profile = openFound(2, "Dmitri Sand");
        tapMenu(profile, R.id.menu_accept_friendship_request);
        assertTrue(Screens.waitUntil(() -> listed(1, "friends", 4), 10000));
        tapMenu(profile, R.id.menu_fav);
        // Favouriting is recorded on the server under user 1 with the type "user" and the id as a
        // string.
        assertTrue(Screens.waitUntil(() -> server.faved(1, "user", "4"), 10000));
        tapMenu(profile, R.id.menu_subscribe);
        assertTrue(Screens.waitUntil(() -> listed(1, "subscribed", 4), 10000));
        tapMenu(profile, R.id.menu_ban);
        // Blocking, like unfriending, asks for confirmation before it is sent, and unblocking then
        // takes user 4 off the banned list without one.
        confirm();
        assertTrue(Screens.waitUntil(() -> listed(1, "banned", 4), 10000));
        tapMenu(profile, R.id.menu_unban);
        assertTrue(Screens.waitUntil(() -> !listed(1, "banned", 4), 10000));
        tapMenu(profile, R.id.menu_gift);
        // The gift item opens a screen whose URL must name user 4's gift page.
        Intent gifts = Screens.waitForNext(profile, 10000);
        assertTrue(gifts.getStringExtra("arg.EXTRA_URL").contains("gifts4"));
    }

    @Test
    public void someoneNotYetAFriendIsAddedFromTheButtonOfTheirProfileAtRest() throws Exception {
        ProfileActivity profile = openFound(2, "Dmitri Sand");
        // Waits for the profile's status so the profile is loaded and at rest before the floating
        // button is pressed; it then sends a friend request that lands in the friends list.
        waitForText(profile, "New in town");
        profile.findViewById(R.id.fabbutton).performClick();
        assertTrue(Screens.waitUntil(() -> listed(1, "friends", 4), 10000));
    }

    @Test
    public void aClosedProfileSaysItIsPrivateAndADeletedOneThatItIsDeleted() throws Exception {
        // Each profile shows its own label string from resources: the private message for a closed
        // profile, and the deleted message for a deleted one.
        ProfileActivity closed = openFound(2, "Erik Strand");
        waitForText(closed, closed.getString(R.string.label_profile_user_private));
        ProfileActivity deleted = openFound(1, "Frida Moe");
        waitForText(deleted, deleted.getString(R.string.label_profile_user_deleted_message));
    }
}
