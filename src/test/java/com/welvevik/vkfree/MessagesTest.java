/*
 * Robolectric tests of the conversations list as user 1 (Anna), run against the `server` fixture's
 * seeded chats with Boris Lind (user 2) and Clara Holm (user 3). Before each test the list is
 * opened from the drawer and polled until Boris's row appears, so every test starts with loaded
 * data. The static helpers openMessages, row and choose, and the BORIS_ASKS text, are also used by
 * other test classes such as MessagePagesTest. Tests act through rows, long-press menus and
 * dialogs, then check the screen, intents the list starts, or the server's stored messages.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.vkfree.ui.MessagesActivity;
import com.welvevik.vkfree.ui.SingleMessageActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The conversations list (drawer item Messages) against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends SignedInTest {
    /**
     * Boris's seeded last message, shown in the list as the preview of his unread conversation.
     */
    static final String BORIS_ASKS = "Are you coming to the lake on Saturday?";
    private Activity messages;

    /** Signs in as Anna (user 1) from the launcher and opens Messages from the drawer. */
    static Activity openMessages(Context context) throws Exception {
        // Starts from a fresh sign-in, so it can be called from tests that do not extend this
        // class.
        return openFromDrawer(signIn(context), "Messages", MessagesActivity.class);
    }

    /** The list row (a child of a RecyclerView) that shows the text, or null. */
    static View row(Activity activity, String text) {
        // The loop does not stop at the first match, so the last matching TextView wins; this
        // differs from MediaTest.row, which returns the first one.
        View found = null;
        for (View view : Screens.views(activity)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                found = view;
            }
        }
        // Climbs from the text to the view whose parent is the RecyclerView. If the text sits
        // outside any RecyclerView, the climb runs out of View parents and the result is null.
        while (found != null && !(found.getParent() instanceof RecyclerView)) {
            found = found.getParent() instanceof View ? (View) found.getParent() : null;
        }
        return found;
    }

    /** Picks the item with this text in the list dialog that shows. */
    static void choose(Activity activity, String item) {
        for (View view : Screens.views(activity)) {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // getView with a null convertView builds a new view for item i rather than
                    // reusing an on-screen one, and that view is searched for the text. The click
                    // passes i as both position and id.
                    View child = list.getAdapter().getView(i, null, list);
                    if (Screens.views(child).stream().anyMatch(v -> v instanceof TextView
                            && item.equals(((TextView) v).getText().toString()))) {
                        list.performItemClick(child, i, i);
                        // Lets the click's handler run before the caller checks the result.
                        Screens.idle();
                        return;
                    }
                }
            }
        }
        // Lists every visible text so that a failed pick shows what the dialog offered.
        throw new AssertionError("no list item " + item + " in " + Screens.texts(activity));
    }

    @Before
    public void signInAndOpenMessages() throws Exception {
        messages = openFromDrawer("Messages", MessagesActivity.class);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
    }

    @Test
    public void theListShowsEachConversationsPeerLastMessageAndUnreadCount() throws Exception {
        List<String> texts = Screens.texts(messages);
        // newest conversation first: Boris's unread question, then Anna's own last line to Clara
        assertTrue(texts.toString(), texts.indexOf("Boris Lind") < texts.indexOf("Clara Holm"));
        View boris = row(messages, "Boris Lind");
        assertEquals(BORIS_ASKS, ((TextView) boris.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("1", ((TextView) boris.findViewById(R.id.dialog_unread)).getText().toString());
        View clara = row(messages, "Clara Holm");
        // When the last message is Anna's own, its preview is prefixed with "You: ".
        assertEquals("You: See you on the road", ((TextView) clara.findViewById(R.id.dialog_message)).getText().toString());
        // Clara's conversation has no unread messages, so its counter is hidden entirely rather
        // than showing 0.
        assertEquals(View.GONE, clara.findViewById(R.id.dialog_unread).getVisibility());
    }

    @Test
    public void tappingAConversationOpensItsChat() throws Exception {
        row(messages, "Clara Holm").performClick();
        Intent chat = Screens.waitFor(messages, "com.welvevik.vkfree.ui.DialogActivity", 30000);
        assertNotNull(chat);
        // The chat intent identifies the peer by user id 3 and carries the display name.
        assertEquals(3, chat.getIntExtra("extra.profile_id", 0));
        assertEquals("Clara Holm", chat.getStringExtra("extra.name"));
    }

    @Test
    public void aConversationIsDeletedAfterConfirmation() throws Exception {
        row(messages, "Clara Holm").performLongClick();
        Screens.idle();
        choose(messages, "Delete conversation");
        clickable(messages, "YES").performClick();
        assertTrue(Screens.waitUntil(() -> row(messages, "Clara Holm") == null, 30000));
        // The server marks message 5004 as deleted for user 1.
        assertTrue(server.message(5004).getJSONArray("deleted_for").toString().contains("1"));
        assertNotNull(row(messages, "Boris Lind"));
    }

    @Test
    public void aStarredConversationComesFirstWithItsStar() throws Exception {
        row(messages, "Clara Holm").performLongClick();
        Screens.idle();
        choose(messages, "Mark as important");
        assertTrue(Screens.waitUntil(() -> row(messages, "Clara Holm").findViewById(R.id.dialog_star).getVisibility() == View.VISIBLE, 30000));
        List<String> texts = Screens.texts(messages);
        // Starring moves Clara above Boris, reversing the order checked in the first test.
        assertTrue(texts.toString(), texts.indexOf("Clara Holm") < texts.indexOf("Boris Lind"));
    }

    @Test
    public void theNewMessageButtonListsConversationsToWriteTo() throws Exception {
        messages.findViewById(R.id.fabbutton).performClick();
        Intent pick = Screens.waitFor(messages, "com.welvevik.vkfree.ui.MessagesSelectionActivity", 30000);
        assertNotNull(pick);
        // Robolectric only records started activities, so the test launches the selection screen
        // itself from the captured intent.
        Activity selection = Screens.launch(pick);
        assertTrue(Screens.texts(selection).toString(), Screens.texts(selection).contains("New message"));
        assertTrue(Screens.waitUntil(() -> row(selection, "Boris Lind") != null, 30000));
        row(selection, "Boris Lind").performClick();
        Intent chat = Screens.waitFor(selection, "com.welvevik.vkfree.ui.DialogActivity", 30000);
        assertEquals(2, chat.getIntExtra("extra.profile_id", 0));
        // The selection screen stays open after it starts the chat.
        assertFalse(selection.isFinishing());
    }

    /** The single-message screen, which nothing opens: started by its intent with a message and its author; its photo opens the viewer. */
    @Test
    public void theSingleMessageScreenShowsTheMessageAndOpensItsPhoto() throws Exception {
        int id = server.addMessage(2, 1, "Have a look", "photo1_101");
        // The message is read back through messages.getById so the screen receives the same JSON
        // the app would parse.
        org.json.JSONObject sent = api("messages.getById", "message_ids=" + id).getJSONObject("response").getJSONArray("items").getJSONObject(0);
        Intent intent = new Intent(context, SingleMessageActivity.class)
                .putExtra("extra.MESSAGE", new VKApiMessage().parse(sent))
                .putExtra("extra.AUTHOR", (android.os.Parcelable) new AuthorHolder(new VKApiUserFull(server.user(2))));
        Activity screen = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> row(screen, "Have a look") != null, 10000));
        // "Message" is the screen's title.
        assertTrue(Screens.texts(screen).contains("Message"));
        // Tapping the attached photo_1_101 image should open the gallery.
        row(screen, "Have a look").findViewById(R.id.message_photo).performClick();
        assertNotNull(Screens.waitFor(screen, "com.welvevik.vkfree.ui.PhotoGalleryActivity", 10000));
    }
}
