/*
 * Opens the chat with peer 2 from the messages screen before each test, after registering
 * LongPollService by hand. The tests cover sending, search, attachments, reply, forward, delete,
 * important, copy, drafts and incoming messages. Outgoing messages are found by scanning server
 * ids from 5006 for a matching peer and text. openChat and provideLongPoll are static so that
 * other test classes can reuse them.
 */
package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.choose;
import static com.welvevik.vkfree.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.service.LongPollService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.IntentFactory;

/** The chat with Boris (DialogActivity), opened from the conversations list, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTest {
    /**
     * The conversations list opened before each test; the draft test reopens the chat from it.
     */
    private Activity messages;
    /**
     * The chat under test; send, input and attach act on it, so a test that moves to another chat
     * assigns it first.
     */
    private Activity chat;

    /** The long-poll service the chat binds, as the system would give it. */
    static void provideLongPoll(Context context) {
        // Creates the service with Robolectric and registers its binder for the component, so the
        // app's bindService call is answered with it.
        LongPollService service = Robolectric.buildService(LongPollService.class).create().get();
        shadowOf(RuntimeEnvironment()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LongPollService.class), service.onBind(new Intent(context, LongPollService.class)));
    }

    /**
     * Returns the application Robolectric runs the test under; the bind answer is registered on
     * its shadow.
     */
    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Opens the chat of the list row with this name. */
    static Activity openChat(Activity list, String name) throws Exception {
        // Registered before the row is clicked, because the chat binds the service when it starts.
        provideLongPoll(list);
        row(list, name).performClick();
        // Waits up to thirty seconds for the DialogActivity intent the click started and launches
        // it, since Robolectric only records started activities.
        Activity chat = Screens.launch(Screens.waitFor(list, "com.welvevik.vkfree.ui.DialogActivity", 30000));
        // Loaded means more than two texts on screen and the loading view no longer visible.
        assertTrue(Screens.waitUntil(() -> Screens.texts(chat).size() > 2 && chat.findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE, 30000));
        return chat;
    }

    /** The message input (the toolbar's title is a text view too). */
    private EditText input() {
        return chat.findViewById(R.id.buttons).findViewById(R.id.text);
    }

    private void send(String text) {
        input().setText(text);
        // Idles so the work queued by the text change runs before the send button is clicked.
        Screens.idle();
        chat.findViewById(R.id.btn_post).performClick();
    }

    /** The stored message from Anna to the peer with this text, or null. */
    private JSONObject sent(int peer, String text) {
        // Ids 5006 to 5019 hold the messages sent during a test; returns the first one matching
        // both peer and text, or null.
        for (int id = 5006; id < 5020; id++) {
            JSONObject m = server.message(id);
            if (m != null && m.optInt("peer_id") == peer && text.equals(m.optString("text"))) {
                return m;
            }
        }
        return null;
    }

    @Before
    public void openBorissChat() throws Exception {
        messages = MessagesTest.openMessages(context);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
        chat = openChat(messages, "Boris Lind");
    }

    @Test
    public void theChatShowsTheHistoryAndReadsIt() throws Exception {
        assertTrue(Screens.waitUntil(() -> Screens.texts(chat).contains(MessagesTest.BORIS_ASKS), 30000));
        assertTrue(Screens.texts(chat).contains("Boris Lind"));
        // opening the chat marked Boris's message read (auto-read is on by default)
        assertTrue(Screens.waitUntil(() -> server.message(5005).optInt("read") == 1, 30000));
    }

    @Test
    public void aSearchListsOnlyTheMatchingMessagesInPlaceOfTheHistory() throws Exception {
        assertTrue(Screens.waitUntil(() -> Screens.texts(chat).contains(MessagesTest.BORIS_ASKS), 30000));
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) Screens.views(chat).stream()
                .filter(v -> v instanceof androidx.appcompat.widget.Toolbar).findFirst().get();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Expands the search view and submits the query. While searching, the input bar is hidden
        // and only matches replace the history, so a query for paddles must drop the seeded
        // question.
        search.setIconified(false);
        search.setQuery("Saturday", true);
        assertTrue(Screens.waitUntil(() -> !chat.findViewById(R.id.buttons).isShown()
                && Screens.texts(chat).contains(MessagesTest.BORIS_ASKS), 30000));
        search.setQuery("paddles", true);
        assertTrue(Screens.waitUntil(() -> !Screens.texts(chat).contains(MessagesTest.BORIS_ASKS), 30000));
    }

    @Test
    public void aTypedMessageIsSentAndShown() throws Exception {
        send("Yes, I'll bring the paddles");
        assertTrue(Screens.waitUntil(() -> sent(2, "Yes, I'll bring the paddles") != null, 30000));
        assertTrue(Screens.texts(chat).contains("Yes, I'll bring the paddles"));
        // A successful send clears the input to an empty string.
        assertEquals("", input().getText().toString());
    }

    /** Taps the attach menu's item at the position. */
    private void attach(int position) {
        // Opens the attach menu; its popup is the newest window, and the first ListView in it
        // holds the choices.
        shadowOf(chat).clickMenuItem(R.id.id_attach);
        Screens.idle();
        ListView popup = (ListView) Screens.views(android.view.WindowManagerGlobal.getInstance().getWindowViews().get(
                android.view.WindowManagerGlobal.getInstance().getWindowViews().size() - 1)).stream()
                .filter(v -> v instanceof ListView).findFirst().get();
        // Clicks by position with no view, passing the position as the row id too.
        popup.performItemClick(null, position, position);
        Screens.idle();
    }

    @Test
    public void aPhotoPickedFromTheAttachMenuIsUploadedAndSent() throws Exception {
        attach(0);
        // Picks item 0 of the dialog that follows; the app then starts a picker for a result, and
        // the test answers it.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        java.io.File image = new java.io.File(context.getCacheDir(), "pier.png");
        // Writes a real 640 by 480 PNG to the cache and returns it as clip data, so the upload has
        // a known width.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        Intent picked = new Intent();
        picked.setClipData(android.content.ClipData.newRawUri("", android.net.Uri.fromFile(image)));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        android.view.ViewGroup attached = chat.findViewById(R.id.attachments_layout);
        assertTrue(Screens.waitUntil(() -> attached.getChildCount() == 1, 10000));
        send("The pier at dawn");
        assertTrue(Screens.waitUntil(() -> sent(2, "The pier at dawn") != null, 30000));
        String photo = sent(2, "The pier at dawn").getJSONArray("attachments").getString(0);
        // The attachment reads photo1_ plus an id; substring(7) drops that prefix so the stored
        // width can be looked up.
        assertTrue(photo, photo.startsWith("photo1_"));
        assertEquals(640, server.photo(1, Integer.parseInt(photo.substring(7))).getInt("width"));
    }

    @Test
    public void aDocumentPickedFromTheAttachMenuIsSentWithTheText() throws Exception {
        attach(2);
        choose(chat, "Document");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Launches the picker's intent as a screen; the chosen row's result intent is handed back
        // to the chat.
        Activity documents = Screens.launch(pick);
        assertTrue(Screens.waitUntil(() -> row(documents, "Packing list.txt") != null, 30000));
        row(documents, "Packing list.txt").performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(documents).getResultIntent());
        send("The list for Saturday");
        assertTrue(Screens.waitUntil(() -> sent(2, "The list for Saturday") != null, 30000));
        assertEquals("[\"doc1_301\"]", sent(2, "The list for Saturday").getJSONArray("attachments").toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        // Trimming leaves an empty string; waiting the full second lets any send finish before
        // checking that id 5006 is empty.
        send("   ".trim());
        Screens.waitUntil(() -> false, 1000);
        assertEquals(null, server.message(5006));
    }

    @Test
    public void aMessageThatCantBeSentGoesBackIntoTheInput() throws Exception {
        // With the server stopped the send fails: an ErrorActivity starts and the text goes back
        // into the input.
        server.stop();
        send("Are you there?");
        Intent error = Screens.waitFor(chat, "com.welvevik.vkfree.ui.ErrorActivity", 30000);
        assertNotNull(error);
        assertTrue(Screens.waitUntil(() -> "Are you there?".equals(input().getText().toString()), 30000));
        // The text may show once, in the input, but not a second time as a message row.
        assertFalse(Screens.texts(chat).contains("Are you there?") && Screens.texts(chat).indexOf("Are you there?") != Screens.texts(chat).lastIndexOf("Are you there?"));
    }

    @Test
    public void aReplyCarriesTheMessageItAnswers() throws Exception {
        // Clicking the row opens its action menu, and choose picks an entry by its title.
        row(chat, MessagesTest.BORIS_ASKS).performClick();
        Screens.idle();
        choose(chat, "Reply");
        send("Sure!");
        assertTrue(Screens.waitUntil(() -> sent(2, "Sure!") != null, 30000));
        // The reply's fwd list holds the answered message's id, 5005.
        assertEquals("[5005]", sent(2, "Sure!").getJSONArray("fwd").toString());
    }

    @Test
    public void aMessageIsForwardedToAnotherConversation() throws Exception {
        row(chat, MessagesTest.BORIS_ASKS).performClick();
        Screens.idle();
        choose(chat, "Forward");
        // Forwarding starts the selection screen with extra TYPE 1; the conversation picked there
        // opens and becomes the chat under test, so send acts on it.
        Intent pick = Screens.waitFor(chat, "com.welvevik.vkfree.ui.MessagesSelectionActivity", 30000);
        assertEquals(1, pick.getIntExtra("extra.TYPE", 0));
        Activity selection = Screens.launch(pick);
        assertTrue(Screens.waitUntil(() -> row(selection, "Clara Holm") != null, 30000));
        Activity toClara = openChat(selection, "Clara Holm");
        chat = toClara;
        send("Look what Boris asks");
        assertTrue(Screens.waitUntil(() -> sent(3, "Look what Boris asks") != null, 30000));
        assertEquals("[5005]", sent(3, "Look what Boris asks").getJSONArray("fwd").toString());
    }

    @Test
    public void aMessageIsDeleted() throws Exception {
        row(chat, MessagesTest.BORIS_ASKS).performClick();
        Screens.idle();
        choose(chat, "Delete");
        // The server marks the message with deleted_for rather than dropping it, and the row
        // leaves the chat.
        assertTrue(Screens.waitUntil(() -> server.message(5005).optJSONArray("deleted_for") != null, 30000));
        assertTrue(Screens.waitUntil(() -> !Screens.texts(chat).contains(MessagesTest.BORIS_ASKS), 30000));
    }

    @Test
    public void anImportantMessageIsListedAmongTheImportantOnes() throws Exception {
        row(chat, MessagesTest.BORIS_ASKS).performClick();
        Screens.idle();
        choose(chat, "Mark as important");
        assertTrue(Screens.waitUntil(() -> server.message(5005).optJSONArray("important") != null, 30000));
        // Registers the service again before the important-messages screen starts, as for the
        // chat.
        provideLongPoll(context);
        Activity important = Screens.launch(IntentFactory.createImportantMessagesIntent());
        assertTrue(Screens.waitUntil(() -> Screens.texts(important).contains(MessagesTest.BORIS_ASKS), 30000));
        assertTrue(Screens.texts(important).contains("Important messages"));
    }

    @Test
    public void aMessagesTextIsCopied() throws Exception {
        row(chat, MessagesTest.BORIS_ASKS).performClick();
        Screens.idle();
        choose(chat, "Copy text");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MessagesTest.BORIS_ASKS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUnsentTextIsKeptAsTheConversationsDraft() throws Exception {
        row(messages, "Boris Lind").performClick();
        Intent open = Screens.waitFor(messages, "com.welvevik.vkfree.ui.DialogActivity", 30000);
        // Built with a controller rather than openChat so it can be paused, stopped and destroyed;
        // the typed text must be back when the chat reopens.
        org.robolectric.android.controller.ActivityController<com.welvevik.vkfree.ui.DialogActivity> controller =
                Robolectric.buildActivity(com.welvevik.vkfree.ui.DialogActivity.class, open).setup();
        chat = controller.get();
        Screens.idle();
        input().setText("Half a thought");
        controller.pause().stop().destroy();
        chat = openChat(messages, "Boris Lind");
        assertEquals("Half a thought", input().getText().toString());
    }

    @Test
    public void aMessageThatArrivesShowsUpInTheOpenChat() throws Exception {
        // Lets the open chat run half a second before peer 2's new message is added; it must show
        // without reopening.
        Screens.waitUntil(() -> false, 500);
        server.addMessage(2, 1, "I'm at the jetty already");
        assertTrue(Screens.waitUntil(() -> Screens.texts(chat).contains("I'm at the jetty already"), 30000));
    }
}
