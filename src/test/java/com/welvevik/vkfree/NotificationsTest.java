/*
 * Drives the notifications screen opened from the drawer of a signed-in session and checks its
 * rows, where each tap leads and how more rows load. open stores the launched screen in the
 * feedback field, which list and tap then read, so every test calls open first. tap waits for a
 * row with the given text, clicks it and returns the next started intent, so the test can check
 * its target class and extras. The server field comes from the base class: the paging test seeds
 * it before open, and the offline test stops it after the first load.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The notifications (drawer item 2) from the stand-in's store, each row opening what it is about. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class NotificationsTest extends SignedInTest {
    /**
     * Set by open and null until then, so list and tap must not run before open.
     */
    private Activity feedback;

    private void open() throws Exception {
        feedback = openFromDrawer("Notifications", FeedbackActivity.class);
    }

    private RecyclerView list() {
        return feedback.findViewById(android.R.id.list);
    }

    /**
     * Looks the row up twice: once in the wait condition and once for the click. The assertNotNull
     * makes a row that starts nothing fail here, rather than in the caller's checks of extras.
     */
    private Intent tap(String text) throws Exception {
        assertTrue(Screens.waitUntil(() -> DrawerScreens.row(list(), text) != null, 10000));
        DrawerScreens.row(list(), text).performClick();
        Intent next = Screens.waitForNext(feedback, 10000);
        assertNotNull(next);
        return next;
    }

    @Test
    public void theDrawerOpensWhoLikedCommentedSharedAndBefriended() throws Exception {
        open();
        // The wait's result is not asserted here. Each assertion below passes texts.toString() as
        // its message, so a failure prints everything that was on screen.
        Screens.waitUntil(() -> Screens.texts(feedback).contains("Clara Holm accepted your friend request"), 10000);
        List<String> texts = Screens.texts(feedback);
        assertTrue(texts.toString(), texts.contains("Clara Holm accepted your friend request"));
        assertTrue(texts.toString(), texts.contains("Boris Lind and 1 other liked your post"));
        assertTrue(texts.toString(), texts.contains("Clara Holm commented on your post"));
        // The comment's own body has to be on screen too, not only the headline row about it.
        assertTrue(texts.toString(), texts.contains("Brave! I will join next time"));
        assertTrue(texts.toString(), texts.contains("Boris Lind shared your post"));
        assertTrue(texts.toString(), texts.contains("Boris Lind liked your photo"));
        assertTrue(texts.toString(), texts.contains("Boris Lind replied to your comment"));
    }

    @Test
    public void eachRowOpensWhatItIsAbout() throws Exception {
        open();
        Intent post = tap("Clara Holm commented on your post");
        assertEquals("com.welvevik.vkfree.ui.PostDetailsActivity", post.getComponent().getClassName());
        // A commented post is passed only by its id string "1_51". A reply instead passes the
        // whole post object, as the next test shows.
        assertEquals("1_51", post.getStringExtra("arg.EXTRA_POST_ID"));

        Intent photo = tap("Boris Lind liked your photo");
        assertEquals("com.welvevik.vkfree.ui.PhotoGalleryActivity", photo.getComponent().getClassName());
        assertEquals(101, ((VKApiPhoto) photo.getParcelableExtra("extra.PHOTO")).id);

        Intent profile = tap("Clara Holm accepted your friend request");
        assertEquals("com.welvevik.vkfree.ui.ProfileActivity", profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("extra.profile_id", 0));

        // The avatar inside a row opens the actor's profile (id 2 for the shared-post row), not
        // the subject. The friend-request row itself opened profile 3.
        DrawerScreens.row(list(), "Boris Lind shared your post").findViewById(R.id.notification_avatar).performClick();
        assertEquals(2, Screens.waitForNext(feedback, 10000).getIntExtra("extra.profile_id", 0));
    }

    @Test
    public void aReplyOpensThePostWithTheCommentItAnswers() throws Exception {
        open();
        Intent post = tap("Boris Lind replied to your comment");
        assertEquals("com.welvevik.vkfree.ui.PostDetailsActivity", post.getComponent().getClassName());
        // Unlike a comment row, a reply passes the post as a parcelable with id 11, a to-comments
        // flag set to true, and the parent comment being answered.
        assertEquals(11, ((VKApiPost) post.getParcelableExtra("arg.EXTRA_POST")).id);
        assertTrue(post.getBooleanExtra("arg.EXTRA_TO_COMMENTS", false));
        VKApiComment parent = post.getParcelableExtra("arg.EXTRA_PARENT_COMMENT");
        assertEquals("I would like to try them", parent.text);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 30; i++) {
            server.addNotification(1, "like_post", "post1_51", 2, 10 + i);
        }
        open();
        // The first page holds 30 rows. Scrolling to index 29, the last, brings the next page and
        // a count of 36: the 30 added plus the 6 seeded notifications.
        assertTrue(Screens.waitUntil(() -> list().getAdapter().getItemCount() == 30, 10000));
        list().scrollToPosition(29);
        assertTrue(Screens.waitUntil(() -> list().getAdapter().getItemCount() == 36, 10000));
        list().scrollToPosition(35);
        // The friend-request row is only reached after the second page has loaded and been
        // scrolled to.
        assertTrue(Screens.waitUntil(() -> Screens.texts(feedback).contains("Clara Holm accepted your friend request"), 10000));
    }

    @Test
    public void withTheServerDownTheLastLoadedNotificationsStay() throws Exception {
        open();
        assertTrue(Screens.waitUntil(() -> Screens.texts(feedback).contains("Boris Lind liked your photo"), 10000));
        // The screen is finished and the server stopped before the relaunch. The row must then
        // show from what the first load left behind, since no new request can succeed.
        feedback.finish();
        server.stop();
        feedback = Screens.launch(new Intent(context, FeedbackActivity.class));
        assertTrue(Screens.waitUntil(() -> Screens.texts(feedback).contains("Boris Lind liked your photo"), 10000));
    }
}
