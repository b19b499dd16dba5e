/*
 * Opens the bookmarks screen from the drawer of a signed-in session and checks its seven tabs
 * against the server's seeded faves. It also adds and removes faves from the feed, a post page,
 * the photo viewer and list rows, confirming each change through server.faved or the server's
 * photo data. Loading is asynchronous, so every check polls the visible texts for up to ten
 * seconds.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.BookmarksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The bookmarks (drawer item 11): its tabs from the stand-in's faves, and adding and removing them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BookmarksTest extends SignedInTest {
    /**
     * The bookmarks activity of the current test; open sets it, and shows, tab and list read it.
     */
    private Activity bookmarks;

    private void open() throws Exception {
        bookmarks = openFromDrawer("Bookmarks", BookmarksActivity.class);
    }

    private boolean shows(String text) {
        return Screens.texts(bookmarks).contains(text);
    }

    /**
     * Switches the pager with no smooth scroll, then waits for the text, which also serves as the
     * assertion message.
     */
    private void tab(int position, String shown) throws Exception {
        ((ViewPager) bookmarks.findViewById(R.id.pager)).setCurrentItem(position, false);
        assertTrue(shown, Screens.waitUntil(() -> shows(shown), 10000));
    }

    /** The bookmarks opened from the drawer, at the tab, once it shows the text. */
    static Activity openTab(com.welvevik.vkfree.ui.NewsActivity main, int position, String shown) throws Exception {
        // Takes the main screen as an argument so other test classes can reuse it; waitForText
        // does the waiting that tab does with an assertion.
        Activity bookmarks = openFromDrawer(main, "Bookmarks", BookmarksActivity.class);
        ((ViewPager) bookmarks.findViewById(R.id.pager)).setCurrentItem(position, false);
        waitForText(bookmarks, shown);
        return bookmarks;
    }

    /** The list of the tab shown now. */
    private RecyclerView list(String text) {
        // Returns the first RecyclerView holding a row with the text, or null when none shows it
        // yet, so callers wait for the text first.
        for (android.view.View view : Screens.views(bookmarks)) {
            if (view instanceof RecyclerView && DrawerScreens.row((RecyclerView) view, text) != null) {
                return (RecyclerView) view;
            }
        }
        return null;
    }

    @Test
    public void theTabsShowEachKindOfBookmark() throws Exception {
        open();
        // Tab 0 is checked by a seeded name, and each later tab by one text known to be on it.
        assertTrue(Screens.waitUntil(() -> shows("Clara Holm"), 10000));
        tab(1, "Lake Club");
        tab(2, "Sunrise at the jetty this morning #lake");
        tab(3, "Paddling across the bay");
        tab(4, "Club T-shirt");
        tab(5, "Lake water temperatures");
        tab(6, "How to choose a paddle");
    }

    @Test
    public void aPhotoLikedInTheViewerShowsInTheLikedPhotosAndOpensItsPage() throws Exception {
        assertTrue(Screens.waitUntil(() -> PhotosTest.feedPhoto(main, 150) != null, 10000));
        PhotosTest.feedPhoto(main, 150).performClick();
        Activity gallery = follow(main, com.welvevik.vkfree.ui.PhotoGalleryActivity.class);
        // The viewer starts with a like count of 1; clicking it adds the signed-in user's like, so
        // the server's count for photo 150 of owner -10 becomes 2.
        assertTrue(Screens.waitUntil(() -> "1".equals(((android.widget.TextView) gallery.findViewById(R.id.gallery_likes)).getText().toString()), 10000));
        gallery.findViewById(R.id.gallery_likes).performClick();
        assertTrue(Screens.waitUntil(() -> server.photo(-10, 150).optJSONObject("likes").optInt("count") == 2, 10000));

        open();
        ((Spinner) bookmarks.findViewById(R.id.spinner)).setSelection(1);
        // the photos Anna liked (the seed's 2_201 and this one), none of her own three
        RecyclerView grid = bookmarks.findViewById(android.R.id.list);
        // Spinner position 1 shows the liked photos; the grid needs both three items and three
        // laid-out children before child 1 can be clicked.
        assertTrue(Screens.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3, 10000));
        grid.getChildAt(1).performClick();
        waitForText(follow(bookmarks, com.welvevik.vkfree.ui.PhotoDetailsActivity.class), "Sunrise over the club's jetty");
    }

    @Test
    public void aLikedPhotoWithAnAccessKeyOpensItsPage() throws Exception {
        open();
        ((Spinner) bookmarks.findViewById(R.id.spinner)).setSelection(1);
        RecyclerView grid = bookmarks.findViewById(android.R.id.list);
        // Without a new like the grid holds two photos, and the second one's page must still open
        // and show its owner.
        assertTrue(Screens.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 2, 10000));
        grid.getChildAt(1).performClick();
        waitForText(follow(bookmarks, com.welvevik.vkfree.ui.PhotoDetailsActivity.class), "Boris Lind");
    }

    @Test
    public void aPostBookmarkedInTheFeedShowsInThePostsTab() throws Exception {
        RecyclerView feed = main.findViewById(android.R.id.list);
        String paddles = "New paddles arrived, who wants to try them?";
        assertTrue(Screens.waitUntil(() -> DrawerScreens.row(feed, paddles) != null, 10000));
        // The row's menu button shows a PopupMenu; the test takes the latest one from Robolectric
        // and calls its listener directly with the bookmark item.
        DrawerScreens.row(feed, paddles).findViewById(R.id.more_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem add = menu.getMenu().findItem(R.id.more_bookmark_add);
        assertTrue(add.isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(add);
        assertTrue(Screens.waitUntil(() -> server.faved(1, "post", "2_11"), 10000));

        open();
        // The new bookmark shows in tab 2, and the post already there stays.
        tab(2, paddles);
        assertTrue(shows("Sunrise at the jetty this morning #lake"));
    }

    @Test
    public void aPostsPageAddsAndRemovesItsBookmark() throws Exception {
        // Opens the post page directly by id; removal is clicked only after the server shows the
        // add, so the two requests cannot cross.
        Activity page = Screens.launch(api.IntentFactory.postIntentById("2_11"));
        assertTrue(Screens.waitUntil(() -> Screens.texts(page).contains("New paddles arrived, who wants to try them?"), 10000));
        shadowOf(page).clickMenuItem(R.id.more_bookmark_add);
        assertTrue(Screens.waitUntil(() -> server.faved(1, "post", "2_11"), 10000));
        shadowOf(page).clickMenuItem(R.id.more_bookmark_remove);
        assertTrue(Screens.waitUntil(() -> !server.faved(1, "post", "2_11"), 10000));
    }

    @Test
    public void aPersonAndAnArticleAreTakenOutOfTheBookmarks() throws Exception {
        open();
        assertTrue(Screens.waitUntil(() -> shows("Clara Holm"), 10000));
        // The person row's action button removes the fave; the row goes away and the server no
        // longer has user 3 faved.
        DrawerScreens.row(list("Clara Holm"), "Clara Holm").findViewById(R.id.friend_action).performClick();
        assertTrue(Screens.waitUntil(() -> !shows("Clara Holm"), 10000));
        assertFalse(server.faved(1, "user", "3"));

        // Tab 6 lists articles, and its row's link action removes article -10_501.
        tab(6, "How to choose a paddle");
        DrawerScreens.row(list("How to choose a paddle"), "How to choose a paddle").findViewById(R.id.link_action).performClick();
        assertTrue(Screens.waitUntil(() -> !shows("How to choose a paddle"), 10000));
        assertFalse(server.faved(1, "article", "-10_501"));
    }
}
