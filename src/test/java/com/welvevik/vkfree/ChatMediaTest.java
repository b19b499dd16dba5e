/*
 * Tests media in the chat with peer 2, opened from the messages screen of a signed-in session. It
 * covers recording and playing voice messages, attachments that open posts, polls, links,
 * locations and GIFs, and emoticons, GIFs and stickers from the smile keyboard. Tests either seed
 * a message with server.addMessage and tap its text, or act in the chat and poll the server for
 * message 5006, the first one sent. Time advances only when the main looper is idled, so recording
 * and playback lengths are set with idleFor.
 */
package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.GifActivity;
import com.welvevik.vkfree.ui.MessagesActivity;
import com.welvevik.vkfree.ui.PostDetailsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.VotersListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Voice messages, emoticons, GIFs and the attachments of messages in the chat with Boris, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends SignedInTest {

    /**
     * Waits up to thirty seconds for the peer's row, then opens it with ChatTest.openChat, which
     * also registers the long-poll service.
     */
    private Activity openBorissChat() throws Exception {
        Activity messages = openFromDrawer("Messages", MessagesActivity.class);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
        return ChatTest.openChat(messages, "Boris Lind");
    }

    /** Holds the chat's record button for the time, then lets go. */
    private static void record(Activity chat, long millis) {
        View button = chat.findViewById(R.id.record_view);
        // Both events share one down time; the up time is read after the looper has advanced, so
        // the press lasts millis of looper time.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the work queued by the release before the caller starts polling the server.
        Screens.idle();
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedAndSent() throws Exception {
        // The grant is in place before the chat opens and the button is pressed.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity chat = openBorissChat();
        record(chat, 1500);
        assertTrue(Screens.waitUntil(() -> server.message(5006) != null, 30000));
        JSONObject sent = server.message(5006);
        assertEquals(2, sent.getInt("peer_id"));
        assertEquals("[\"doc1_402\"]", sent.getJSONArray("attachments").toString());
        // the recorder's file: a header and a second and a half of samples, saved as a voice message
        JSONObject voice = server.document("1_402");
        assertEquals(5, voice.getInt("type"));
        // The size is 44 bytes of header plus 8 bytes per millisecond: 1500 ms gives 44 + 12000 =
        // 12044.
        assertEquals(44 + 1500 * 8, voice.getInt("size"));
    }

    @Test
    public void aVoiceMessagePlaysFromItsRow() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers the uploaded file's download address with a 1500 ms duration and no
        // preparation delay, so the row reports 00:01.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/doc/1_402?dl=1"),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        Activity chat = openBorissChat();
        record(chat, 1500);
        assertTrue(Screens.waitUntil(() -> clickable(chat, "Voice message 00:01") != null, 30000));
        clickable(chat, "Voice message 00:01").performClick();
        waitForText(chat, "Voice message \u25B6 00:00 / 00:01");
        // Idling 2000 ms runs past the 1500 ms length, so playback ends and the row goes back to
        // its label without the play sign.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitForText(chat, "Voice message 00:01");
    }

    /** Opens the chat with Boris's message with the attachment, and taps the attachment's text. */
    private Activity tapAttachmentOfBoris(String attachment, String shown) throws Exception {
        // The message goes from peer 2 to user 1 before the chat opens, so it is part of the
        // history the chat loads.
        server.addMessage(2, 1, "Have a look", attachment);
        return tapInBorissChat(shown);
    }

    /**
     * Used directly when the message has been put on the server some other way.
     */
    private Activity tapInBorissChat(String shown) throws Exception {
        Activity chat = openBorissChat();
        assertTrue(Screens.waitUntil(() -> clickable(chat, shown) != null, 30000));
        clickable(chat, shown).performClick();
        return chat;
    }

    @Test
    public void aWallPostInAMessageOpensThePost() throws Exception {
        Activity chat = tapAttachmentOfBoris("wall2_11", "Post: New paddles arrived, who wants to try them?");
        waitForText(follow(chat, PostDetailsActivity.class), "New paddles arrived, who wants to try them?");
    }

    @Test
    public void aPollInAMessageOpensItsVoters() throws Exception {
        Activity chat = tapAttachmentOfBoris("poll-10_601", "Poll: When shall we meet next?");
        waitForText(follow(chat, VotersListActivity.class), "Boris Lind");
    }

    @Test
    public void aLinkInAMessageOpensItsAddress() throws Exception {
        Activity chat = tapAttachmentOfBoris("https://example.com/lake", "Link: https://example.com/lake");
        Intent view = Screens.waitForNext(chat, 10000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/lake", view.getDataString());
    }

    @Test
    public void aLinkToACommunityOpensItsPage() throws Exception {
        Activity chat = tapAttachmentOfBoris("https://vk.ru/club10", "Link: https://vk.ru/club10");
        // The community link is handled in the app: the profile screen starts with id -10 for
        // club10.
        assertEquals(-10, Screens.waitFor(chat, ProfileActivity.class.getName(), 10000).getIntExtra("extra.profile_id", 0));
    }

    @Test
    public void aLocationSentByBorisOpensOnTheMap() throws Exception {
        // Takes a token for the second account and calls messages.send over plain HTTP, so the
        // location message comes from that account to peer 1.
        String token = VKServiceActivity.requestToken("boris@example.com", "boris-pass", null, null).getString("access_token");
        new java.net.URL(server.baseUrl() + "/method/messages.send?peer_id=1&lat=59.9&long=30.3&access_token=" + token)
                .openStream().close();
        Activity chat = tapInBorissChat("Location: 59.9,30.3");
        assertEquals("geo:59.9,30.3", Screens.waitForNext(chat, 10000).getDataString());
    }

    @Test
    public void aTooShortRecordingIsNotSent() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity chat = openBorissChat();
        record(chat, 300);
        // The condition never holds, so this waits the full second for any send before checking
        // that nothing was stored; a 300 ms recording must not be sent.
        Screens.waitUntil(() -> false, 1000);
        assertNull(server.message(5006));
    }

    @Test
    public void anEmoticonFromTheKeyboardGoesIntoTheText() throws Exception {
        Activity chat = openBorissChat();
        // Looked up inside the buttons bar so that the toolbar's own text view is not matched.
        EditText input = chat.findViewById(R.id.buttons).findViewById(R.id.text);
        input.setText("See you");
        chat.findViewById(R.id.btn_smiles).performClick();
        Screens.idle();
        clickable(chat, "\uD83D\uDC4D").performClick();
        // The tapped emoticon ends up after the text already typed.
        assertEquals("See you\uD83D\uDC4D", input.getText().toString());
    }

    @Test
    public void aGifChosenFromTheKeyboardIsSent() throws Exception {
        Activity chat = openBorissChat();
        chat.findViewById(R.id.btn_smiles).performClick();
        View keyboard = chat.findViewById(R.id.keyboard_container);
        // Waits for the keyboard to show at least one image and taps the first; the sent message
        // carries the GIF as its text, the document's address on the server.
        assertTrue(Screens.waitUntil(() -> Screens.views(keyboard).stream().anyMatch(v -> v instanceof android.widget.ImageView), 30000));
        Screens.views(keyboard).stream().filter(v -> v instanceof android.widget.ImageView).findFirst().get().performClick();
        assertTrue(Screens.waitUntil(() -> server.message(5006) != null, 30000));
        assertEquals(server.baseUrl() + "/doc/2_400", server.message(5006).getString("text"));
    }

    @Test
    public void aGifInTheChatOpensAndIsAddedToTheDocuments() throws Exception {
        server.addMessage(2, 1, "Look at this jump", "doc2_400");
        Activity chat = openBorissChat();
        assertTrue(Screens.waitUntil(() -> row(chat, "Look at this jump") != null, 30000));
        row(chat, "Look at this jump").findViewById(R.id.message_photo).performClick();
        GifActivity gif = follow(chat, GifActivity.class);
        waitForText(gif, "Gif");
        // clickMenuItem returns true when the item was handled; the server then holds document
        // 1_402 with the GIF's title.
        assertTrue(shadowOf(gif).clickMenuItem(R.id.action_add_to_documents));
        assertTrue(Screens.waitUntil(() -> server.document("1_402") != null, 30000));
        assertEquals("Jump.gif", server.document("1_402").getString("title"));
    }

    @Test
    public void aGifThatCantBeAddedEndsTheProgress() throws Exception {
        server.addMessage(2, 1, "Look at this jump", "doc2_400");
        Activity chat = openBorissChat();
        assertTrue(Screens.waitUntil(() -> row(chat, "Look at this jump") != null, 30000));
        row(chat, "Look at this jump").findViewById(R.id.message_photo).performClick();
        GifActivity gif = follow(chat, GifActivity.class);
        // The server is stopped only after the viewer opens, so the add request fails; the
        // progress dialog fragment must still be removed.
        server.stop();
        shadowOf(gif).clickMenuItem(R.id.action_add_to_documents);
        Screens.idle();
        assertTrue(Screens.waitUntil(() -> gif.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null, 30000));
    }

    @Test
    public void aStickerSuggestedForTheTypedWordIsSent() throws Exception {
        Activity chat = openBorissChat();
        EditText input = chat.findViewById(R.id.buttons).findViewById(R.id.text);
        input.setText("Hi");
        // Moves the clock 1100 ms past the typing, then waits for exactly one hint; tapping it
        // sends sticker 9001 as the only attachment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        android.view.ViewGroup hints = chat.findViewById(R.id.radio_group);
        assertTrue(Screens.waitUntil(() -> hints.getChildCount() == 1, 30000));
        hints.getChildAt(0).performClick();
        assertTrue(Screens.waitUntil(() -> server.message(5006) != null, 30000));
        assertEquals("[\"sticker9001\"]", server.message(5006).getJSONArray("attachments").toString());
    }
}
