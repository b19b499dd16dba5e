/*
 * Exercises the walls and a post's page on a tall screen, so that more rows are laid out at once:
 * row only looks at the list's laid-out children. Helpers open the own profile from the drawer,
 * find a list row by its text, and pick items from a row's popup menu or a comment's actions
 * dialog; VideosTest reuses comment and commentAction. The tests pin, bookmark, delete, publish,
 * like, repost and comment through the UI, then check both the server's stored posts and the rows
 * the list shows.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.LikesUserActivity;
import com.welvevik.vkfree.ui.PostDetailsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.WallPostsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import api.IntentFactory;

/** The walls (a profile's wall from the drawer, paging, filter, post menu, postponed posts) and a post's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WallTest extends SignedInTest {
    /**
     * These are the texts of the server's posts as the tests below match them: PINNED is post 55,
     * BY_BORIS is post 56 and LATEST is post 57.
     */
    static final String PINNED = "Our first snow of the year";
    static final String LATEST = "Reading by the window tonight";
    static final String BY_BORIS = "Happy birthday, Anna!";


    /** The drawer's "My profile": the profile screen with the own wall. */
    ProfileActivity openOwnProfile() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The last TextView reading "My profile" wins. If there is none, item stays null and the
        // climb below throws.
        View item = null;
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && "My profile".equals(((TextView) view).getText().toString())) {
                item = view;
            }
        }
        // The label itself has no click listener, so the code climbs to the nearest ancestor that
        // has one, which is the drawer's item.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // This limit is 30000 ms, longer than the 10000 ms used elsewhere.
        Intent intent = Screens.waitFor(main, ProfileActivity.class.getName(), 30000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** The list's row showing the text, or null. */
    static View row(Activity screen, String text) {
        // If the screen has no android.R.id.list, the result is null. Only rows that are laid out
        // are searched, so a row scrolled out of view also gives null.
        RecyclerView list = screen.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (View view : Screens.views(list.getChildAt(i))) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    // The list's direct child is returned rather than the matching text view, so
                    // callers can find the row's own buttons in it.
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Opens the row's "more" menu and picks the item. */
    static void menu(Activity screen, String post, int itemId) {
        row(screen, post).findViewById(R.id.more_menu).performClick();
        // The popup just opened by more_menu is the latest one. Its click listener is called
        // directly, the same as a tap on the item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // A hidden item fails here, so a test cannot pick an action the menu does not offer.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** The texts of the posts in the order the list shows them. */
    static List<String> shown(Activity screen) {
        // These are all of the screen's texts, not only the posts, so the tests compare positions
        // with indexOf rather than read the list as posts.
        return Screens.texts(screen);
    }

    @Test
    public void theOwnWallShowsThePinnedPostFirstAndItsMenuChangesTheStore() throws Exception {
        ProfileActivity profile = openOwnProfile();
        assertTrue(Screens.waitUntil(() -> row(profile, BY_BORIS) != null, 10000));
        List<String> texts = shown(profile);
        assertTrue(texts.toString(), texts.indexOf(PINNED) < texts.indexOf(LATEST));
        // A counter of zero is not shown, so "Suggested: 0" is absent while "Postponed: 1" is
        // present.
        assertTrue(texts.toString(), texts.contains("Postponed: 1") && !texts.contains("Suggested: 0") && texts.contains("Boris Lind"));

        menu(profile, LATEST, R.id.more_pin);
        // Pinning 57 unpins 55, so only one post is pinned at a time.
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optInt("is_pinned") == 1 && server.post(1, 55).optInt("is_pinned") == 0, 10000));
        // The indexOf >= 0 check is needed because indexOf returns -1 for a missing text, which
        // would pass the "<" comparison on its own.
        assertTrue(Screens.waitUntil(() -> shown(profile).indexOf(LATEST) >= 0 && shown(profile).indexOf(LATEST) < shown(profile).indexOf(PINNED), 10000));
        // Choosing pin again on the pinned post unpins it.
        menu(profile, LATEST, R.id.more_pin);
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optInt("is_pinned") == 0, 10000));

        menu(profile, PINNED, R.id.more_bookmark_add);
        assertTrue(Screens.waitUntil(() -> server.faved(1, "post", "1_55"), 10000));

        menu(profile, BY_BORIS, R.id.more_delete);
        // Delete first shows a dialog, and the post stays on the server until confirm answers it.
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        confirm();
        assertTrue(Screens.waitUntil(() -> server.post(1, 56) == null && row(profile, BY_BORIS) == null, 10000));

        menu(profile, LATEST, R.id.more_edit);
        Intent edit = Screens.waitFor(profile, NewPostActivity.class.getName(), 10000);
        // The edit screen gets the whole post as a parcelable extra, which carries its id, 57.
        assertEquals(57, ((VKApiPost) edit.getParcelableExtra("extra.POST")).id);
    }

    @Test
    public void theFilterShowsTheOwnersPostsAndScrollingLoadsTheNextPage() throws Exception {
        // The 25 extra posts push the wall past one page: the first load gives 21 items and the
        // next brings it to 30. With only the owner's posts the counts are 21 and 29, one fewer,
        // because Boris's post is left out.
        for (int i = 0; i < 25; i++) {
            server.addPost(1, "Note " + i, 100 + i);
        }
        ProfileActivity profile = openOwnProfile();
        RecyclerView list = profile.findViewById(android.R.id.list);
        assertTrue(Screens.waitUntil(() -> row(profile, "Note 0") != null, 10000));
        int firstPage = list.getAdapter().getItemCount();
        assertEquals(21, firstPage);
        // Scrolling to the last item of the first page asks for the next page.
        list.scrollToPosition(firstPage - 1);
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 30, 10000));
        list.scrollToPosition(29);
        assertTrue(Screens.waitUntil(() -> row(profile, BY_BORIS) != null, 10000));

        // the owner's posts only: Boris's post is left out
        list.scrollToPosition(0);
        // After scrolling back to the top, the filter's view is waited for until it is laid out
        // again.
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.wall_filter_owner) != null, 10000));
        profile.findViewById(R.id.wall_filter_owner).performClick();
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 21, 10000));
        list.scrollToPosition(20);
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 29, 10000));
        list.scrollToPosition(28);
        assertTrue(Screens.waitUntil(() -> row(profile, LATEST) != null, 10000));
        assertTrue(row(profile, BY_BORIS) == null);
    }

    @Test
    public void thePostponedPostsOpenFromTheWallsRowAndOneIsPublished() throws Exception {
        ProfileActivity profile = openOwnProfile();
        assertTrue(Screens.waitUntil(() -> row(profile, LATEST) != null, 10000));
        // The postponed counter's row opens a separate list with only the postponed posts.
        profile.findViewById(R.id.wall_postponed).performClick();
        Intent intent = Screens.waitFor(profile, WallPostsActivity.class.getName(), 10000);
        WallPostsActivity postponed = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> row(postponed, "Tomorrow: the hike photos") != null, 10000));
        assertTrue(Screens.texts(postponed).contains("Postponed posts"));
        assertTrue(row(postponed, LATEST) == null);

        menu(postponed, "Tomorrow: the hike photos", R.id.more_publish);
        // Publishing changes post 58's post_type to "post" and removes it from the postponed list.
        assertTrue(Screens.waitUntil(() -> "post".equals(server.post(1, 58).optString("post_type"))
                && row(postponed, "Tomorrow: the hike photos") == null, 10000));
    }

    // ---- a post's page ----

    /** Opens the own wall and taps the post's text: its page. */
    PostDetailsActivity openPost(String text) throws Exception {
        ProfileActivity profile = openOwnProfile();
        assertTrue(Screens.waitUntil(() -> row(profile, text) != null, 10000));
        // Only a tap on the post's text view opens its page; the row itself is not clicked.
        row(profile, text).findViewById(R.id.text).performClick();
        Intent intent = Screens.waitFor(profile, PostDetailsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** Taps the comment's row and picks the action at index in the actions dialog. */
    static void commentAction(Activity page, String comment, int index) {
        // The tap opens the comment's actions dialog. The idle steps let the dialog show before it
        // is clicked, and let the chosen action run after.
        row(page, comment).performClick();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Screens.idle();
    }

    /** The comment's row on an item's page, its list scrolled to the end (a photo or video fills the screen). */
    static View comment(Activity page, String text) {
        RecyclerView comments = page.findViewById(android.R.id.list);
        // The list is scrolled to its end first, because a photo or video at the top can push the
        // comments out of the laid-out rows that row searches.
        comments.scrollToPosition(comments.getAdapter().getItemCount() - 1);
        return row(page, text);
    }

    @Test
    public void thePostsPageShowsItsCommentsWhichAreAddedLikedDeletedAndAnswered() throws Exception {
        PostDetailsActivity page = openPost(PINNED);
        assertTrue(Screens.waitUntil(() -> row(page, "So early this year") != null, 10000));
        List<String> texts = Screens.texts(page);
        // The reply count "1 reply" is shown while the reply's text, "Gone by noon", is not, until
        // the thread is opened.
        assertTrue(texts.toString(), texts.contains("Beautiful! Is it still there?") && texts.contains("1 reply")
                && !texts.contains("Gone by noon") && texts.contains("Boris Lind"));

        ((EditText) page.findViewById(R.id.comment_text)).setText("Lovely light");
        page.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> row(page, "Lovely light") != null, 10000));
        // The count is 4 after one comment is added, so the post had 3 before.
        assertEquals(4, server.post(1, 55).getJSONObject("comments").getInt("count"));

        // Clara's comment: reply, like, copy link, delete (the wall's owner may)
        commentAction(page, "So early this year", 1);
        // Index 1 is like: the row's like count becomes 1, and the server's like list for comment
        // 903 holds only the signed-in user.
        assertTrue(Screens.waitUntil(() -> "1".equals(((TextView) row(page, "So early this year").findViewById(R.id.likes)).getText().toString()), 10000));
        assertTrue(Screens.waitUntil(() -> server.post(1, 55) != null && likedComment(903), 10000));

        // the own comment: reply, like, copy link, edit, delete
        commentAction(page, "Lovely light", 4);
        // Index 4 on the own comment is delete, which asks for confirmation first.
        confirm();
        assertTrue(Screens.waitUntil(() -> row(page, "Lovely light") == null, 10000));
        assertEquals(3, server.post(1, 55).getJSONObject("comments").getInt("count"));

        // Index 0 on a comment that has replies opens a further post page for that comment's
        // thread.
        commentAction(page, "Beautiful! Is it still there?", 0);
        Intent threadIntent = Screens.waitFor(page, PostDetailsActivity.class.getName(), 10000);
        PostDetailsActivity thread = Screens.launch(threadIntent);
        assertTrue(Screens.waitUntil(() -> row(thread, "Gone by noon") != null, 10000));
        // The thread's page lists only that comment's replies, not the other top-level comments.
        assertTrue(row(thread, "So early this year") == null);
        ((EditText) thread.findViewById(R.id.comment_text)).setText("Some left in the forest");
        thread.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> row(thread, "Some left in the forest") != null, 10000));
    }

    /** Whether Anna likes the stored comment (read through the API, as likes.getList). */
    boolean likedComment(int id) {
        try {
            // Only a like list that is exactly "[1]" counts. Any exception, such as a missing
            // field, gives false, so a waitUntil around it keeps trying.
            return api("likes.getList", "type=comment&owner_id=1&item_id=" + id).getJSONObject("response")
                    .getJSONArray("items").toString().equals("[1]");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void thePostIsLikedRepostedOpenedInTheBrowserAndDeletedFromItsPage() throws Exception {
        PostDetailsActivity page = openPost(LATEST);
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.likes) != null
                && "0".equals(((TextView) page.findViewById(R.id.likes)).getText().toString()), 10000));
        page.findViewById(R.id.likes).performClick();
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optJSONObject("likes").optInt("count") == 1, 10000));

        page.findViewById(R.id.reposts).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The repost popup's listener is called directly with repost_wall, the same as picking "to
        // my wall".
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.repost_wall));
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optJSONObject("reposts").optInt("count") == 1, 10000));

        assertTrue(shadowOf(page).clickMenuItem(R.id.id_open_link));
        Intent web = Screens.waitFor(page, "com.welvevik.vkfree.ui.WebActivity", 10000);
        // The browser URL is built from the owner and post ids, here wall1_57.
        assertEquals("https://m.vk.ru/wall1_57", web.getStringExtra("arg.EXTRA_URL"));

        assertTrue(shadowOf(page).clickMenuItem(R.id.more_delete));
        Screens.idle();
        confirm();
        assertTrue(Screens.waitUntil(() -> server.post(1, 57) == null && page.isFinishing(), 10000));
    }

    @Test
    public void aDeletedPostSaysSoAndItsPageCloses() throws Exception {
        // The intent asks for post 1_999, which the server does not have.
        PostDetailsActivity page = Screens.launch(IntentFactory.postIntentById("1_999"));
        assertTrue(Screens.waitUntil(page::isFinishing, 10000));
        assertEquals("The post was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLikedFacesOpenWhoLikedWhoSharedAndWhichFriendsLiked() throws Exception {
        PostDetailsActivity page = openPost(PINNED);
        assertTrue(Screens.waitUntil(() -> row(page, "So early this year") != null, 10000));
        page.findViewById(R.id.reposts).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.repost_wall));
        // Reposting first makes the likes screen's "Shared" counter read 1.
        assertTrue(Screens.waitUntil(() -> server.post(1, 55).optJSONObject("reposts").optInt("count") == 1, 10000));

        page.findViewById(R.id.liked).performClick();
        Intent intent = Screens.waitFor(page, LikesUserActivity.class.getName(), 10000);
        assertNotNull(intent);
        LikesUserActivity likes = Screens.launch(intent);
        // The three counters are waited for together, because they fill in after the screen opens.
        assertTrue(Screens.waitUntil(() -> Screens.texts(likes).contains("Liked: 2") && Screens.texts(likes).contains("Shared: 1")
                && Screens.texts(likes).contains("Friends: 2"), 10000));
        List<String> texts = Screens.texts(likes);
        assertTrue(texts.toString(), texts.contains("Boris Lind") && texts.contains("Clara Holm"));
    }
}
