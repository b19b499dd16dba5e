package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.SelectPlaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Friends from the drawer: the list and the extended people search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends SignedInTest {

    @Test
    public void theDrawersFriendsItemListsTheFriends() throws Exception {
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(friends, "Boris Lind");
        waitForText(friends, "Clara Holm");
        assertFalse(Screens.texts(friends).contains("Dmitri Sand"));
    }

    @Test
    public void theExtendedSearchFindsPeopleBySexAndCity() throws Exception {
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_sex)).setSelection(2);
        search.findViewById(R.id.spinner_city).performClick();
        Intent pick = Screens.waitFor(search, SelectPlaceActivity.class.getName(), 10000);
        assertEquals(1, pick.getIntExtra("extra.TYPE", 0));
        // the city picker (its own test picks in it) hands back the city chosen
        Shadows.shadowOf(search).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("extra.id", 12).putExtra("extra.title", "Bergen"));
        Screens.idle();
        search.findViewById(R.id.btn_extended_search).performClick();
        waitForText(search, "Dmitri Sand");
        assertFalse(Screens.texts(search).contains("Boris Lind"));
        assertFalse(Screens.texts(search).contains("Anna Berg"));
    }

    @Test
    public void aSearchThatFindsNobodySaysSo() throws Exception {
        FriendsActivity search = openFromDrawer("EXTENDED SEARCH", FriendsActivity.class);
        assertTrue(Screens.waitUntil(() -> search.findViewById(R.id.layout_extended_search).isShown(), 10000));
        ((Spinner) search.findViewById(R.id.spinner_age_to)).setSelection(1); // up to 14: nobody here is so young
        Screens.idle();
        search.findViewById(R.id.btn_extended_search).performClick();
        android.widget.TextView empty = search.findViewById(R.id.empty_text);
        assertTrue(Screens.waitUntil(empty::isShown, 10000));
        assertFalse(Screens.texts(search).contains("Dmitri Sand"));
    }
}
