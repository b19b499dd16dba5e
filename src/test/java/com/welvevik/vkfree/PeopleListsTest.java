/*
 * Walks from the drawer to lists of people and checks each list against the server's data and what
 * a row's action changes there. Each test opens a screen through the inherited drawer helper,
 * clicks down to the list with follow and waits for the expected names. For removals, it polls the
 * server's record of user 1 until the matching array shrinks. The same blacklist screen class
 * serves three entries (blocked users, accounts hidden from news, people kept from stories), each
 * checked against its own array: banned, news_banned and stories_banned.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.BirthdaysActivity;
import com.welvevik.vkfree.ui.BlackListActivity;
import com.welvevik.vkfree.ui.FollowersActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.PagesActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.SettingsActivity;
import com.welvevik.vkfree.ui.StoriesActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lists of people: the followers, the pages a user follows, the black list and the birthdays. */
@RunWith(RobolectricTestRunner.class)
public class PeopleListsTest extends SignedInTest {

    @Test
    public void theProfilesFollowersLinkListsWhoAskedToBeAFriend() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        waitForText(profile, "Anna Berg");
        // The followers link sits on the info tab, so the tab is clicked first. The wait then
        // requires the link both to exist and to be shown before it is clicked.
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_link_subscribers) != null
                && profile.findViewById(R.id.profile_link_subscribers).isShown(), 10000));
        profile.findViewById(R.id.profile_link_subscribers).performClick();
        FollowersActivity followers = follow(profile, FollowersActivity.class);
        waitForText(followers, "Dmitri Sand");
        // Someone who is already a friend must not appear among the followers.
        assertFalse(Screens.texts(followers).contains("Boris Lind"));
    }

    @Test
    public void theBlackListShowsTheBlockedAndTakesOneOff() throws Exception {
        SettingsActivity settings = openFromDrawer("Settings", SettingsActivity.class);
        // The blacklist entry appears only after account settings open, hence the wait for the
        // view to exist.
        settings.findViewById(R.id.item_account_settings).performClick();
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.black_list) != null, 10000));
        settings.findViewById(R.id.black_list).performClick();
        BlackListActivity blackList = follow(settings, BlackListActivity.class);
        waitForText(blackList, "Erik Strand");
        View row = clickable(blackList, "Erik Strand");
        // The row's action button removes the person. The test waits for the server's banned array
        // to empty first, then for the row to leave the list, then for the empty-list label.
        row.findViewById(R.id.friend_action).performClick();
        assertTrue(Screens.waitUntil(() -> {
            JSONArray banned = server.user(1).optJSONArray("banned");
            // optJSONArray gives null when the key is absent, so a missing array does not count as
            // emptied.
            return banned != null && banned.length() == 0;
        }, 10000));
        assertTrue(Screens.waitUntil(() -> !Screens.texts(blackList).contains("Erik Strand"), 10000));
        waitForText(blackList, blackList.getString(R.string.label_empty_no_banned_users));
    }

    @Test
    public void theAccountsHiddenFromTheNewsListsTheHiddenPeopleAndTakesOneOff() throws Exception {
        SettingsActivity settings = openFromDrawer("Settings", SettingsActivity.class);
        settings.findViewById(R.id.item_account_settings).performClick();
        assertTrue(Screens.waitUntil(() -> settings.findViewById(R.id.hidden_items) != null, 10000));
        settings.findViewById(R.id.hidden_items).performClick();
        BlackListActivity hidden = follow(settings, BlackListActivity.class);
        waitForText(hidden, "Dmitri Sand");
        clickable(hidden, "Dmitri Sand").findViewById(R.id.friend_action).performClick();
        // After the removal, the array is exactly [-11], yet the empty label is expected next. So
        // the -11 entry does not show as a row on this screen.
        assertTrue(Screens.waitUntil(() -> server.user(1).optJSONArray("news_banned").toString().equals("[-11]"), 10000));
        waitForText(hidden, hidden.getString(R.string.label_empty_no_hidden_users));
    }

    @Test
    public void theStoriesMenuListsWhoIsKeptFromMyStoriesAndTakesOneOff() throws Exception {
        StoriesActivity stories = openFromDrawer(main.getString(R.string.navdrawer_item_stories), StoriesActivity.class);
        // The stories screen reaches its list through the options menu, clicked through the shadow
        // rather than through a view.
        shadowOf(stories).clickMenuItem(R.id.menu_black_list);
        BlackListActivity kept = follow(stories, BlackListActivity.class);
        waitForText(kept, "Dmitri Sand");
        clickable(kept, "Dmitri Sand").findViewById(R.id.friend_action).performClick();
        assertTrue(Screens.waitUntil(() -> server.user(1).optJSONArray("stories_banned").length() == 0, 10000));
    }

    @Test
    public void theDrawersBirthdaysListTheFriendsBirthdaysAndOpenTheirProfiles() throws Exception {
        // This drawer item is matched by its upper-case label.
        BirthdaysActivity birthdays = openFromDrawer("BIRTHDAYS", BirthdaysActivity.class);
        waitForText(birthdays, "Clara Holm");
        waitForText(birthdays, "Boris Lind");
        clickable(birthdays, "Clara Holm").performClick();
        Intent profile = Screens.waitFor(birthdays, ProfileActivity.class.getName(), 10000);
        // The birthday row opens the profile with id 3.
        assertEquals(3, profile.getIntExtra("extra.profile_id", 0));
    }

    @Test
    @Config(qualifiers = "sw360dp") // narrower screens leave out the profile's links to other lists
    public void aFriendsPagesLinkListsTheCommunitiesAndPeopleTheyFollowAndOpensThem() throws Exception {
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(friends, "Boris Lind");
        clickable(friends, "Boris Lind").performClick();
        ProfileActivity profile = follow(friends, ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_header_tab_info).isShown(), 10000));
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_link_pages) != null
                && profile.findViewById(R.id.profile_link_pages).isShown(), 10000));
        profile.findViewById(R.id.profile_link_pages).performClick();
        PagesActivity pages = follow(profile, PagesActivity.class);
        waitForText(pages, "Lake Club");
        waitForText(pages, "Erik Strand");
        // One known name must stay out of the pages list.
        assertFalse(Screens.texts(pages).contains("Morning Run"));
        clickable(pages, "Erik Strand").performClick();
        // A followed person opens profile 5. A followed community opens the same profile screen
        // with a negative id, -10, in the same extra.
        assertEquals(5, Screens.waitFor(pages, ProfileActivity.class.getName(), 10000).getIntExtra("extra.profile_id", 0));
        clickable(pages, "Lake Club").performClick();
        assertEquals(-10, Screens.waitFor(pages, ProfileActivity.class.getName(), 10000).getIntExtra("extra.profile_id", 0));
    }
}
