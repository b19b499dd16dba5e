/*
 * Drives the main news screen, held in the inherited main field, against the server: feed
 * contents, push token registration, likes, refresh, paging, filters, scrolling back to the top,
 * news search, drawer items and switching accounts. The helpers find things by their text: row
 * returns the feed child that contains a text, navItem climbs from a label to its nearest
 * clickable parent, and texts lists every text under a view. Tests that change server data then
 * refresh the feed or relaunch the screen before checking it, and every wait is a poll with a time
 * limit.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;

import java.lang.reflect.Field;

import android.app.Activity;
import android.widget.EditText;

import com.welvevik.vkfree.ui.LoginDirectActivity;
import com.welvevik.vkfree.ui.NewsActivity;
import com.welvevik.vkfree.ui.NewsSearchActivity;

import api.ApiRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The main screen after sign-in: the drawer and the news feed from the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SignedInTest {
    /**
     * Text of a post already on the server, used to recognise that the feed's first page has
     * loaded.
     */
    private static final String PADDLES = "New paddles arrived, who wants to try them?";


    /**
     * Looked up on each call because some tests replace main with a new activity.
     */
    private RecyclerView feed() {
        return main.findViewById(android.R.id.list);
    }

    private boolean feedShows(String text) {
        return Screens.texts(main).contains(text);
    }

    /** The feed's row showing the text, or null. */
    private View row(String text) {
        // Only attached children are searched, so a row scrolled out of view gives null even while
        // the adapter still holds it.
        for (int i = 0; i < feed().getChildCount(); i++) {
            View child = feed().getChildAt(i);
            for (View view : Screens.views(child)) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The drawer item with this label. */
    private View navItem(String label) {
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                View item = view;
                // Climbs up the parents until one has a click listener, because the label TextView
                // itself does not have one.
                while (!item.hasOnClickListeners()) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView under root, with no visibility check.
     */
    private static List<String> texts(View root) {
        List<String> texts = new java.util.ArrayList<>();
        for (View view : Screens.views(root)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theFeedShowsThePostsOfFriendsAndCommunitiesWithTheirAuthors() throws Exception {
        assertTrue(Screens.waitUntil(() -> feedShows(PADDLES), 10000));
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Boris Lind"));
        assertTrue(texts.toString(), texts.contains("Lake Club"));
    }

    @Test
    public void theMainScreenRegistersTheDevicesPushTokenWithTheServer() throws Exception {
        // The token is registered some time after the screen opens; the first device stored for
        // user 1 on the server must hold the same token.
        assertTrue(Screens.waitUntil(() -> settings.AppSettings.getPushToken() != null, 10000));
        assertEquals(settings.AppSettings.getPushToken(),
                server.user(1).getJSONArray("devices").getJSONObject(0).getString("token"));
    }

    @Test
    public void likingAPostChangesItsCountOnTheServer() throws Exception {
        assertTrue(Screens.waitUntil(() -> row(PADDLES) != null, 10000));
        // The likes view shows the count as text, and the post starts with one like.
        TextView likes = row(PADDLES).findViewById(R.id.likes);
        assertEquals("1", likes.getText().toString());
        likes.performClick();
        // Both the server's count and the row must reach 2 before the second tap.
        assertTrue(Screens.waitUntil(() -> server.post(2, 11).optJSONObject("likes").optInt("count") == 2, 10000));
        assertTrue(Screens.waitUntil(() -> "2".equals(((TextView) row(PADDLES).findViewById(R.id.likes)).getText().toString()), 10000));
        // a tap while the like is in flight is ignored and the row stays at 2, so it is tapped again
        assertTrue(Screens.waitUntil(() -> {
            TextView shown = row(PADDLES).findViewById(R.id.likes);
            // Taps only while the row still reads 2, so later polls do not like the post again
            // once the unlike has landed.
            if ("2".equals(shown.getText().toString())) {
                shown.performClick();
            }
            return server.post(2, 11).optJSONObject("likes").optInt("count") == 1;
        }, 10000));
    }

    @Test
    public void pullToRefreshShowsWhatWasPostedMeanwhile() throws Exception {
        assertTrue(Screens.waitUntil(() -> feedShows(PADDLES), 10000));
        server.addPost(-10, "Ice on the lake this morning", 60);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // Reads the private mListener field of the androidx class by reflection and calls
        // onRefresh directly, the same callback a pull gesture triggers, without simulating
        // touches.
        Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Screens.waitUntil(() -> feedShows("Ice on the lake this morning"), 10000));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 20; i++) {
            server.addPost(2, "Training day " + i, 100 + i);
        }
        // The screen is relaunched so its first load includes the 20 new posts.
        main.finish();
        main = Screens.launch(new Intent(context, NewsActivity.class));
        assertTrue(Screens.waitUntil(() -> feedShows("Training day 0"), 10000));
        int firstPage = feed().getAdapter().getItemCount();
        feed().scrollToPosition(firstPage - 1);
        // The count grows once the next page is appended; scrolling to the new end then reaches an
        // older post.
        assertTrue(Screens.waitUntil(() -> feed().getAdapter().getItemCount() > firstPage, 10000));
        feed().scrollToPosition(feed().getAdapter().getItemCount() - 1);
        assertTrue(Screens.waitUntil(() -> feedShows("Packing for the trip north"), 10000));
    }

    @Test
    public void theFilterSpinnerSwitchesTheListAndAnEmptyOneSaysSo() throws Exception {
        assertTrue(Screens.waitUntil(() -> feedShows("Lake Club"), 10000));
        Spinner filter = main.findViewById(R.id.spinner);
        // The filter's third entry keeps the friend's post and drops the community's; the sixth
        // entry gives an empty list, shown with the label_news_empty text.
        filter.setSelection(2);
        assertTrue(Screens.waitUntil(() -> feedShows(PADDLES) && !feedShows("Lake Club"), 10000));

        filter.setSelection(5);
        TextView empty = main.findViewById(R.id.empty_text);
        assertTrue(Screens.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        assertEquals(main.getString(R.string.label_news_empty), empty.getText().toString());
    }

    @Test
    public void theScrollUpIconBringsTheFeedBackToTheTop() throws Exception {
        assertTrue(Screens.waitUntil(() -> feedShows(PADDLES), 10000));
        // Scrolls 1500 px so the first post is no longer among the attached rows.
        feed().scrollBy(0, 1500);
        assertTrue(Screens.waitUntil(() -> !feedShows(PADDLES), 10000));
        // With the feed scrolled down, this control brings the feed back to the top; with the feed
        // at the top, the next test shows the same id opening news search.
        main.findViewById(R.id.search_icon).performClick();
        boolean top = Screens.waitUntil(() -> feedShows(PADDLES), 10000);
        assertTrue(top);
    }

    @Test
    public void theSearchIconOpensNewsSearchWithThePostsFound() throws Exception {
        assertTrue(Screens.waitUntil(() -> feedShows(PADDLES), 10000));
        main.findViewById(R.id.search_icon).performClick();
        Intent intent = Screens.waitFor(main, NewsSearchActivity.class.getName(), 10000);
        assertNotNull(intent);
        Activity search = Screens.launch(intent);
        Toolbar toolbar = search.findViewById(R.id.toolbar_actionbar);
        // The search item exists only after the toolbar menu is inflated, so the test waits for
        // it; setQuery with true submits the query.
        assertTrue(Screens.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000));
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("kilometres", true);
        assertTrue(Screens.waitUntil(() -> Screens.texts(search).contains("Ten kilometres before breakfast"), 10000));
        List<String> texts = Screens.texts(search);
        // Both matching posts and the posting community's name appear, and a post without the word
        // does not.
        assertTrue(texts.toString(), texts.contains("Three hundred kilometres of road today") && texts.contains("Morning Run"));
        assertTrue(texts.toString(), !texts.contains(PADDLES));
    }

    @Test
    public void theDrawerShowsTheAccountAndOpensItsItems() throws Exception {
        // opened as a swipe would, without the animation that needs frames drawn
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The account header shows the first and last name on two lines.
        assertTrue(Screens.texts(main).toString(), Screens.waitUntil(() -> Screens.texts(main).contains("Anna\nBerg"), 10000));
        // the counters the stand-in gives: one community invitation
        assertTrue(Screens.waitUntil(() -> navItem("Communities") != null && texts(navItem("Communities")).contains("1"), 10000));
        navItem("Messages").performClick();
        assertNotNull(Screens.waitFor(main, "com.welvevik.vkfree.ui.MessagesActivity", 10000));
    }

    @Test
    public void theDrawersHoroscopeAndRateItemsOpenTheStorePages() throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        assertTrue(Screens.waitUntil(() -> navItem("Horoscope") != null, 10000));
        navItem("Horoscope").performClick();
        // The horoscope item starts a market intent for a separate app id, caught within 5000 ms.
        assertEquals("market://details?id=info.food.cook", Screens.waitForNext(main, 5000).getDataString());

        drawer.openDrawer(Gravity.LEFT, false);
        navItem("Rate the app").performClick();
        // The rate item opens a dialog; every RatingBar in it is set to 5 before confirming, and
        // the result is the store page of this app.
        assertTrue(Screens.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 5000));
        android.app.Dialog rate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (View view : Screens.views(rate.getWindow().getDecorView())) {
            if (view instanceof android.widget.RatingBar) {
                ((android.widget.RatingBar) view).setRating(5);
            }
        }
        rate.findViewById(R.id.dialog_custom_confirm).performClick();
        assertEquals("market://details?id=com.welvevik.reader", Screens.waitForNext(main, 5000).getDataString());
    }

    @Test
    public void anotherAccountIsAddedFromTheDrawerAndSwitchedBackTo() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The last child of account_list is the entry that adds an account.
        android.view.ViewGroup accounts = main.findViewById(R.id.account_list);
        assertTrue(Screens.waitUntil(() -> accounts.getChildCount() > 0, 10000));
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        Intent add = Screens.waitFor(main, LoginDirectActivity.class.getName(), 10000);
        assertNotNull(add);

        Activity direct = Screens.launch(add);
        ((EditText) direct.findViewById(R.id.edit_username)).setText("boris@example.com");
        ((EditText) direct.findViewById(R.id.edit_password)).setText("boris-pass");
        direct.findViewById(R.id.sign_in_button).performClick();
        assertTrue(Screens.waitUntil(direct::isFinishing, 10000));
        // The direct login returns RESULT_OK to its caller and makes the new account current, so
        // two accounts are stored.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(direct).getResultCode());
        assertEquals("Boris Lind", ApiRequests.getInstance().getCurrentUser().full_name);
        assertEquals(2, ApiRequests.getInstance().getAccounts().size());

        // the other account (Anna) is the one the list offers to switch to
        main.finish();
        // The screen is relaunched so the drawer's account list shows both accounts.
        main = Screens.launch(new Intent(context, NewsActivity.class));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        android.view.ViewGroup list = main.findViewById(R.id.account_list);
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == 2, 10000));
        // The first child is the other account, and clicking it makes that user current again.
        list.getChildAt(0).performClick();
        assertTrue(Screens.waitUntil(() -> "Anna Berg".equals(ApiRequests.getInstance().getCurrentUser().full_name), 10000));
    }
}
