/*
 * Drives the friends screens through the UI against the server of the base class: lists opened
 * from the drawer, extended search filters, paging, an empty result, and the online and mutual
 * tabs. Each test opens a FriendsActivity with openFromDrawer, polls for up to 10000 ms until a
 * text appears, then checks which names are shown or missing. The tab helper reads a single pager
 * page by its fragment tag, because the whole activity's text mixes the lists of several tabs.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.SelectPlaceActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Friends from the drawer: the list, its online and mutual tabs, and the extended people search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends SignedInTest {

    @Test
    public void theDrawersFriendsItemListsTheFriends() throws Exception {
        // A user whom only the extended search finds further below must not appear in the friends
        // list.
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(friends, "Boris Lind");
        waitForText(friends, "Clara Holm");
        assertFalse(Screens.texts(friends).contains("Dmitri Sand"));
    }

    @Test
    public void theExtendedSearchFindsPeopleBySexAndCity() throws Exception {
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        // The search form is polled for until it is shown before its spinners are touched.
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_sex)).setSelection(2);
        // With the sex spinner set to its third entry, the city field is clicked, and it starts a
        // picker activity rather than showing a dropdown.
        search.findViewById(R.id.spinner_city).performClick();
        Intent pick = Screens.waitFor(search, SelectPlaceActivity.class.getName(), 10000);
        // The picker must be asked with extra.TYPE set to 1; the default 0 would mean the extra
        // was missing.
        assertEquals(1, pick.getIntExtra("extra.TYPE", 0));
        // the city picker (its own test picks in it) hands back the city chosen
        Shadows.shadowOf(search).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("extra.id", 12).putExtra("extra.title", "Bergen"));
        // Lets the result handling run on the main looper before the search starts, so the picked
        // city is part of the query.
        Screens.idle();
        search.findViewById(R.id.btn_extended_search).performClick();
        // Only the user who matches both the sex and the city is listed; the friend and the
        // signed-in user are left out.
        waitForText(search, "Dmitri Sand");
        assertFalse(Screens.texts(search).contains("Boris Lind"));
        assertFalse(Screens.texts(search).contains("Anna Berg"));
    }

    @Test
    public void theExtendedSearchsNextPageIsAddedBelowTheFirst() throws Exception {
        // Twenty more users with sex value 2 join those the server already has; the first page
        // holds 20, so the other 3 arrive only after scrolling.
        for (int i = 1; i <= 20; i++) {
            server.addUser("Per", "Lund " + i, 2);
        }
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_sex)).setSelection(2);
        search.findViewById(R.id.btn_extended_search).performClick();
        RecyclerView list = search.findViewById(android.R.id.list);
        // Waits for at least 20 items, then records the exact count so that the later check is
        // relative to it.
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() >= 20, 10000));
        int firstPage = list.getAdapter().getItemCount();
        // Scrolling to the last item triggers loading of the next page.
        list.scrollToPosition(firstPage - 1);
        // 23 men in all: the last 3 come below the first 20
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == firstPage + 3, 10000));
    }

    @Test
    public void aSearchThatFindsNobodySaysSo() throws Exception {
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_age_to)).setSelection(1); // up to 14: nobody here is so young
        // Idling lets the age spinner's selection take effect before the click starts the search.
        Screens.idle();
        search.findViewById(R.id.btn_extended_search).performClick();
        android.widget.TextView empty = search.findViewById(R.id.empty_text);
        // An empty result is shown by the empty_text view becoming visible.
        assertTrue(Screens.waitUntil(empty::isShown, 10000));
        assertFalse(Screens.texts(search).contains("Dmitri Sand"));
    }

    /** The texts the tab's own list shows. */
    private static List<String> tab(FriendsActivity friends, int position) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>; a page
        // not yet created, or one without a view, yields an empty list instead of an exception.
        Fragment page = friends.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        List<String> texts = new ArrayList<>();
        for (View view : page != null && page.getView() != null ? Screens.views(page.getView()) : new ArrayList<View>()) {
            // Only shown TextViews count, so hidden labels and rows of the page are skipped.
            if (view instanceof TextView && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theOnlineTabListsTheFriendsOnlineAndTheTabsCountThem() throws Exception {
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        // The tab labels carry counts: two friends in all, one of them online.
        waitForText(friends, "All 2");
        waitForText(friends, "Online 1");
        clickable(friends, "Online 1").performClick();
        // Polls until the online page at position 1 is built and filled; the all page at position
        // 0 still holds the offline friend.
        assertTrue(Screens.waitUntil(() -> tab(friends, 1).contains("Clara Holm"), 10000));
        assertFalse(tab(friends, 1).contains("Boris Lind"));
        assertTrue(tab(friends, 0).contains("Boris Lind"));
    }

    @Test
    @Config(qualifiers = "sw360dp") // narrower screens leave out the profile's links to other lists
    public void aFriendsFriendsShowTheMutualOnesInTheirOwnTab() throws Exception {
        FriendsActivity mine = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(mine, "Boris Lind");
        // The user's own friends list shows no mutual tab label.
        assertFalse(Screens.texts(mine).contains("Mutual 0"));
        clickable(mine, "Boris Lind").performClick();
        ProfileActivity profile = follow(mine, ProfileActivity.class);
        // The info tab is clicked only once the header shows it, and the friends link exists only
        // after that, so the second wait checks it for null before checking it is shown.
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_header_tab_info).isShown(), 10000));
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_link_friends) != null
                && profile.findViewById(R.id.profile_link_friends).isShown(), 10000));
        profile.findViewById(R.id.profile_link_friends).performClick();
        FriendsActivity his = follow(profile, FriendsActivity.class);
        // On the friend's own list, the mutual tab counts one shared friend; its page is at
        // position 2.
        waitForText(his, "Mutual 1");
        clickable(his, "Mutual 1").performClick();
        assertTrue(Screens.waitUntil(() -> tab(his, 2).contains("Clara Holm"), 10000));
        // The signed-in user is this person's friend but not a mutual friend, so she is missing
        // from that tab.
        assertFalse(tab(his, 2).contains("Anna Berg"));
    }
}
