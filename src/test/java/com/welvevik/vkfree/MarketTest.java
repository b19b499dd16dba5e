/*
 * Robolectric tests of the market item screen, checked both on screen and in the `server`
 * fixture's stored data. Each test first calls openPaddle, which goes from the club's profile
 * through its market list to the paddle's MarketDetailsActivity and returns only once the price
 * has loaded. The test then taps views or menu items and polls with Screens.waitUntil until the
 * screen or the server shows the result. paddle() and server.community(10) read the stored item
 * again after each action, so server-side counts are compared with what the screen shows.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKAttachments;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.MarketDetailsActivity;
import com.welvevik.vkfree.ui.MarketsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import api.IntentFactory;

/** A market item's page, opened from its community's market: photos, description, comments, likes, bookmarks, sharing, the seller. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends MediaTest {

    /** The Lake Club's market from its page, and the wooden paddle's page from it. */
    private MarketDetailsActivity openPaddle() throws Exception {
        // The club is opened as -10 here and in attachment strings such as market-10_1, while the
        // server fixture indexes the same community as 10.
        ProfileActivity page = Screens.launch(IntentFactory.profileIntent(-10));
        // The profile loads asynchronously, so the counter is polled for up to 10 s, and
        // assertTrue fails the test if it never appears; clicking right away could find nothing.
        assertTrue(Screens.waitUntil(() -> clickable(page, "Goods: 2") != null, 10000));
        clickable(page, "Goods: 2").performClick();
        // Continues on the MarketsActivity that the tap started, since the profile screen itself
        // stays as it is.
        MarketsActivity market = follow(page, MarketsActivity.class);
        assertTrue(Screens.waitUntil(() -> clickable(market, "Wooden paddle") != null, 10000));
        clickable(market, "Wooden paddle").performClick();
        MarketDetailsActivity item = follow(market, MarketDetailsActivity.class);
        // The price is the signal that the item's details have arrived; callers rely on it before
        // reading or tapping any view of the page.
        assertTrue(Screens.waitUntil(() -> Screens.texts(item).contains("25 USD"), 10000));
        return item;
    }

    /** The stored paddle (likes with user_ids, comments with their count). */
    private JSONObject paddle() throws Exception {
        // Index 0 is the paddle in the seeded data; the theAdminDeletesTheItemFromItsPage test
        // shows that after it is deleted, index 0 becomes the T-shirt.
        return server.community(10).getJSONArray("market").getJSONObject(0);
    }

    /**
     * The same view shows the like count and acts as the like button (tapped in theItemIsLiked).
     */
    private static TextView likes(Activity page) {
        return page.findViewById(R.id.likes);
    }

    @Test
    public void theItemsPageShowsItsPhotosDescriptionCommentsAndWhoLikedIt() throws Exception {
        MarketDetailsActivity page = openPaddle();
        // Comments load separately from the item details, so they are awaited on their own before
        // the texts are checked.
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Oiled every spring") != null, 10000));
        assertTrue(Screens.texts(page).containsAll(java.util.Arrays.asList("Wooden paddle", "12 views",
                "Ash, 210 cm. Care: lakeclub.example.org/paddles", "Is it still for sale?")));
        ViewPager photos = page.findViewById(R.id.market_photo_pager);
        // The seeded paddle has two photos, so the pager adapter holds two pages.
        assertEquals(2, photos.getAdapter().getCount());
        assertNotNull(page.findViewById(R.id.market_photo_pager_indicator));
        assertEquals("1", likes(page).getText().toString());
        // One like in the data gives one face in the liked strip, matching the count of "1".
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.liked)).getChildCount());

        // the description's link opens in the browser screen
        TextView description = page.findViewById(R.id.market_description);
        // The description is stored with a bare domain; this checks that it became exactly one
        // clickable URLSpan.
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(description);
        description.performClick();
        // waitForNext returns the next activity intent the page starts, so it catches the browser
        // screen opened by the link.
        Intent link = Screens.waitForNext(page, 10000);
        assertNotNull(link);
        assertEquals("http://lakeclub.example.org/paddles", link.getStringExtra("arg.EXTRA_URL"));

        // the faces of who liked it open the list of likes
        page.findViewById(R.id.liked).performClick();
        // The likes list is told both what kind of object was liked ("market") and its id (1, the
        // paddle).
        Intent liked = Screens.waitFor(page, "com.welvevik.vkfree.ui.LikesUserActivity", 10000);
        assertNotNull(liked);
        assertEquals("market", liked.getStringExtra("com.welvevik.vkfree.ui.TYPE"));
        assertEquals(1, liked.getIntExtra("com.welvevik.vkfree.ui.EXTRA_ITEM_ID", 0));
    }

    @Test
    public void aCommentIsAddedLikedEditedAndDeleted() throws Exception {
        MarketDetailsActivity page = openPaddle();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Is it still for sale?") != null, 10000));
        ((EditText) page.findViewById(R.id.comment_text)).setText("I take it");
        page.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "I take it") != null, 10000));
        // Two seeded comments plus the new one give 3 on the server, which shows the send reached
        // it and not just the list.
        assertEquals(3, paddle().getJSONObject("comments").getInt("count"));

        // Boris's comment: reply, like, copy link, delete
        WallTest.commentAction(page, "Oiled every spring", 1);
        assertTrue(Screens.waitUntil(() -> "1".equals(((TextView) WallTest.comment(page, "Oiled every spring")
                .findViewById(R.id.likes)).getText().toString()), 10000));

        // the own comment: reply, like, copy link, edit, delete; the comments then come again from the server
        WallTest.commentAction(page, "I take it", 3);
        PostsTest.saveEdit(page, follow(page, com.welvevik.vkfree.ui.NewPostActivity.class), "I take it tomorrow");
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "I take it tomorrow") != null, 10000));
        // The comments were reloaded from the server after the edit, so this like of "1" comes
        // from stored data and not from the earlier local update.
        assertEquals("1", ((TextView) WallTest.comment(page, "Oiled every spring").findViewById(R.id.likes)).getText().toString());
        WallTest.commentAction(page, "I take it tomorrow", 4);
        // Deletion asks for confirmation first; without confirm() the comment would stay.
        confirm();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "I take it tomorrow") == null, 10000));
        // Back to the two seeded comments after the delete.
        assertEquals(2, paddle().getJSONObject("comments").getInt("count"));
    }

    @Test
    public void theItemIsLiked() throws Exception {
        MarketDetailsActivity page = openPaddle();
        likes(page).performClick();
        assertTrue(Screens.waitUntil(() -> {
            try {
                // The seeded single like plus this tap gives 2. Any read error counts as "not
                // yet", so polling continues until the timeout.
                return paddle().getJSONObject("likes").getInt("count") == 2;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertEquals("2", likes(page).getText().toString());
    }

    @Test
    public void aLikeTheServerRefusesIsTakenBack() throws Exception {
        MarketDetailsActivity page = openPaddle();
        // From now on the server demands a captcha for likes.add, so the like request fails.
        server.requireCaptcha("likes.add");
        likes(page).performClick();
        // Checked synchronously right after the tap: the count goes up before any reply, from 1 to
        // 2.
        assertEquals("2", likes(page).getText().toString());
        // Once the refusal arrives, the count returns to 1.
        assertTrue(Screens.waitUntil(() -> "1".equals(likes(page).getText().toString()), 10000));
        // The stored count never changed.
        assertEquals(1, paddle().getJSONObject("likes").getInt("count"));
    }

    @Test
    public void theItemIsBookmarkedAndTheBookmarkRemoved() throws Exception {
        MarketDetailsActivity page = openPaddle();
        // The options menu is built after the item loads, so the test waits until the menu exists
        // and its add-bookmark entry is visible.
        assertTrue(Screens.waitUntil(() -> shadowOf(page).getOptionsMenu() != null
                && shadowOf(page).getOptionsMenu().findItem(R.id.more_bookmark_add) != null
                && shadowOf(page).getOptionsMenu().findItem(R.id.more_bookmark_add).isVisible(), 10000));
        assertTrue(shadowOf(page).clickMenuItem(R.id.more_bookmark_add));
        // User 1 (Anna) now has a "product" bookmark keyed -10_1, meaning owner -10, item 1.
        assertTrue(Screens.waitUntil(() -> server.faved(1, "product", "-10_1"), 10000));
        // The bookmark must also show up as "Wooden paddle" in tab 4 of the bookmarks screen
        // reached from the main screen.
        BookmarksTest.openTab(main, 4, "Wooden paddle");

        // The menu is rebuilt and the looper drained so the remove entry replaces the add one;
        // without this the old menu would still be shown.
        page.invalidateOptionsMenu();
        Screens.idle();
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.more_bookmark_remove).isVisible());
        assertTrue(shadowOf(page).clickMenuItem(R.id.more_bookmark_remove));
        assertTrue(Screens.waitUntil(() -> !server.faved(1, "product", "-10_1"), 10000));
    }

    @Test
    public void theItemIsSharedInAMessageAndOnTheWall() throws Exception {
        MarketDetailsActivity page = openPaddle();
        page.findViewById(R.id.reposts).performClick();
        // The popup's listener is called directly with the chosen item, just as a tap on that item
        // would do.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.repost_message));
        Intent message = Screens.waitFor(page, "com.welvevik.vkfree.ui.MessagesSelectionActivity", 10000);
        assertNotNull(message);
        VKAttachments sent = message.getParcelableExtra("extra.ATTACHMENTS");
        // The attachment string is type, owner, underscore, item: market + -10 + _ + 1.
        assertEquals("market-10_1", sent.get(0).toAttachmentString().toString());

        page.findViewById(R.id.reposts).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.repost_wall));
        Screens.idle();
        // Reposting to the wall needs a confirmation dialog.
        confirm();
        JSONObject[] repost = new JSONObject[1];
        assertTrue(Screens.waitUntil(() -> {
            // Each poll scans user 1's wall posts with ids 1 to 499 for a post that copies the
            // item. A non-matching post resets the slot to null, so the loop goes on; a match
            // stops it.
            for (int id = 1; id < 500 && repost[0] == null; id++) {
                JSONObject post = server.post(1, id);
                repost[0] = post != null && "market-10_1".equals(post.optString("copy_of")) ? post : null;
            }
            return repost[0] != null;
        }, 10000));
    }

    @Test
    public void theSellerIsWrittenToWithTheItem() throws Exception {
        MarketDetailsActivity page = openPaddle();
        // The contact button is enabled only once the seller is known, so the test waits for that
        // before tapping.
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.market_contact_seller).isEnabled(), 10000));
        page.findViewById(R.id.market_contact_seller).performClick();
        Intent chat = Screens.waitFor(page, "com.welvevik.vkfree.ui.DialogActivity", 10000);
        assertNotNull(chat);
        // The seller is user 2, and the chat with them already carries the item as an attachment.
        assertEquals(2, chat.getIntExtra("extra.profile_id", 0));
        VKAttachments attached = chat.getParcelableExtra("extra.ATTACHMENTS");
        assertEquals("market-10_1", attached.get(0).toAttachmentString().toString());
    }

    @Test
    public void theAdminDeletesTheItemFromItsPage() throws Exception {
        // Makes user 1 an admin of community 10; only then does the delete entry become visible in
        // the menu.
        server.addAdmin(10, 1);
        MarketDetailsActivity page = openPaddle();
        assertTrue(Screens.waitUntil(() -> shadowOf(page).getOptionsMenu().findItem(R.id.more_delete).isVisible(), 10000));
        assertTrue(shadowOf(page).clickMenuItem(R.id.more_delete));
        Screens.idle();
        confirm();
        // After the delete the page closes itself.
        assertTrue(Screens.waitUntil(page::isFinishing, 10000));
        assertEquals("Club T-shirt", server.community(10).getJSONArray("market").getJSONObject(0).getString("title"));
        // Of the two goods, only the T-shirt remains.
        assertEquals(1, server.community(10).getJSONArray("market").length());
    }

    @Test
    public void aRemovedItemsPageSaysSoAndCloses() throws Exception {
        // Item 99 does not exist on the server; only the id, owner and title are set, enough to
        // build the intent.
        VKApiMarket gone = new VKApiMarket();
        gone.id = 99;
        gone.owner_id = -10;
        gone.title = "Old canoe";
        MarketDetailsActivity page = Screens.launch(IntentFactory.getMarketIntent(gone));
        assertTrue(Screens.waitUntil(page::isFinishing, 10000));
        // The missing item is reported by a toast with the not-found label, and the screen then
        // finishes.
        assertEquals(page.getString(R.string.label_item_not_found), ShadowToast.getTextOfLatestToast());
        // None of the paddle's comments show on the removed item's page.
        assertFalse(Screens.texts(page).contains("Oiled every spring"));
    }
}
