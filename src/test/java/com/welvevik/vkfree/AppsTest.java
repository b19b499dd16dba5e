/*
 * Launches the apps catalog and the people search's city picker under Robolectric against the test
 * server's data. The catalog test waits for two apps, switches the genre spinner, checks that the
 * list drops the other genre's app, and then checks that a tap starts a view intent for the app's
 * store page. The picker test filters cities through the options-menu search field, taps one, and
 * hands the picker's result back to the people screen, whose city field then shows it.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.AppsActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.SelectPlaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.IntentFactory;

/** The apps catalog and the city picker, reached from the main screen as the drawer reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest extends SignedInTest {


    /** The list's row showing the text, or null. */
    private static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Only attached rows are checked, and a screen without the list yields null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (View view : Screens.views(list.getChildAt(i))) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void theCatalogListsTheAppsOfTheChosenGenreAndATapOpensTheAppsStorePage() throws Exception {
        AppsActivity apps = Screens.launch(IntentFactory.getAppsIntent());
        assertTrue(Screens.waitUntil(() -> row(apps, "Run Tracker") != null && row(apps, "Card Harbour") != null, 10000));

        ((Spinner) apps.findViewById(R.id.spinner_genre)).setSelection(5); // Cards
        // Changing the selection reloads the list, and the running app's disappearance shows the
        // filter took effect.
        assertTrue(Screens.waitUntil(() -> row(apps, "Run Tracker") == null, 10000));
        assertNotNull(row(apps, "Card Harbour"));

        row(apps, "Card Harbour").performClick();
        Intent store = Screens.waitForNext(apps, 5000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.cardharbour", store.getDataString());
    }

    @Test
    public void theCityPickerOfThePeopleSearchFindsCitiesByTheirFirstLettersAndHandsTheChosenOneBack() throws Exception {
        Intent search = new Intent(context, FriendsActivity.class)
                .putExtra(FriendsActivity.EXTRA_IS_MAIN_MENU, true).putExtra(FriendsActivity.EXTRA_EXTENDED_SEARCH, true);
        FriendsActivity people = Screens.launch(search);
        TextView cityView = people.findViewById(R.id.spinner_city);
        cityView.performClick();
        Intent pick = Screens.waitFor(people, SelectPlaceActivity.class.getName(), 5000);
        assertNotNull(pick);

        // The picker is launched from the captured intent, so it gets the same extras the people
        // screen set.
        SelectPlaceActivity places = Screens.launch(pick);
        assertTrue(Screens.waitUntil(() -> row(places, "Oslo") != null && row(places, "Helsinki") != null, 10000));
        SearchView field = (SearchView) shadowOf(places).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Submit is false, so filtering follows the typed text alone: "be" keeps Bergen while Oslo
        // drops out.
        field.setQuery("be", false);
        assertTrue(Screens.waitUntil(() -> row(places, "Oslo") == null && row(places, "Bergen") != null, 10000));

        row(places, "Bergen").performClick();
        assertTrue(places.isFinishing());
        Intent chosen = shadowOf(places).getResultIntent();
        assertEquals(12, chosen.getIntExtra("extra.id", 0));
        // The chosen city, id 12, is delivered back as the result of the original pick request,
        // which the people screen applies to its city field.
        shadowOf(people).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertTrue(Screens.waitUntil(() -> "Bergen".equals(cityView.getText().toString()), 5000));
        // Only the chosen city appears, and no text on the people screen reads Oslo.
        assertFalse(Screens.texts(people).contains("Oslo"));
    }
}
