/*
 * Drives the messages screen under Robolectric against the test server. Each test first opens the
 * dialogs list and waits for a friend's row. It then either creates a group chat, toggles whether
 * a community may message the user, or saves a conversation to a file and shares it. Assertions
 * check both the Intents the screens start and what the server recorded, so a renamed extra or
 * server field breaks them. Waits poll with a timeout because the screens change only after the
 * server answers.
 */
package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.clickable;
import static com.welvevik.vkfree.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.welvevik.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Group chats, a community's messages and a conversation saved to a file, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends ServerTest {
    private Activity messages;

    /**
     * Runs before each test. Waiting for the friend's row makes sure the dialogs list has loaded
     * before a test taps into it; after 30 seconds the setup fails.
     */
    @Before
    public void signInAndOpenMessages() throws Exception {
        messages = MessagesTest.openMessages(context);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
    }

    @Test
    public void aNewChatWithTwoFriendsIsCreatedAndOpened() throws Exception {
        ((androidx.recyclerview.widget.RecyclerView) messages.findViewById(android.R.id.list)).getChildAt(0)
                .findViewById(R.id.dialogs_new_chat_row).performClick();
        // The new-chat row sits inside the list's first child, so it is reached through
        // getChildAt(0). The click only records the Intent, and Screens.launch starts the picker
        // by hand.
        Activity create = Screens.launch(Screens.waitFor(messages, "com.welvevik.vkfree.ui.CreateChatActivity", 30000));
        assertTrue(Screens.waitUntil(() -> row(create, "Boris Lind") != null && row(create, "Clara Holm") != null, 30000));
        row(create, "Boris Lind").performClick();
        row(create, "Clara Holm").performClick();
        Screens.idle();
        // Done on the friend picker opens the naming dialog, and idling lets it appear before its
        // fields are searched.
        shadowOf(create).clickMenuItem(R.id.id_done);
        Screens.idle();
        // The title goes into every EditText found on screen, which relies on the dialog's name
        // field being the only editable view at this point.
        for (android.view.View view : Screens.views(create)) {
            if (view instanceof EditText) {
                ((EditText) view).setText("Saturday at the lake");
            }
        }
        clickable(create, "OK").performClick();
        Intent chat = Screens.waitFor(create, "com.welvevik.vkfree.ui.DialogActivity", 30000);
        assertNotNull(chat);
        // The chat screen must be opened with type 1 and that profile id. The server's first chat
        // must hold the typed title and members 1, 2 and 3, in that order.
        assertEquals(1, chat.getIntExtra("extra.type", 0));
        assertEquals(2000000001, chat.getIntExtra("extra.profile_id", 0));
        assertEquals("Saturday at the lake", server.chat(1).getString("title"));
        assertEquals("[1,2,3]", server.chat(1).getJSONArray("members").toString());
    }

    @Test
    public void aCommunitysMessagesAreDeniedAndAllowedAgain() throws Exception {
        // This wait is separate because the setup's wait only guarantees the friend's row, not the
        // community's.
        assertTrue(Screens.waitUntil(() -> row(messages, "Lake Club") != null, 30000));
        Activity chat = ChatTest.openChat(messages, "Lake Club");
        assertTrue(Screens.texts(chat).contains("Club meeting moved to Sunday"));
        shadowOf(chat).clickMenuItem(R.id.id_allow_messages);
        // The first click denies messages, and the server then lists user 1 as the only entry in
        // the community's denied array.
        assertTrue(Screens.waitUntil(() -> server.community(10).optJSONArray("denied") != null
                && server.community(10).optJSONArray("denied").toString().equals("[1]"), 30000));
        // the answer switched the item to allowing them again
        Screens.waitUntil(() -> false, 1000);
        shadowOf(chat).clickMenuItem(R.id.id_allow_messages);
        // A second click on the same item now allows messages again, which empties the denied
        // array.
        assertTrue(Screens.waitUntil(() -> server.community(10).optJSONArray("denied").length() == 0, 30000));
    }

    @Test
    public void aConversationIsSavedToAFileAndShared() throws Exception {
        Activity chat = ChatTest.openChat(messages, "Boris Lind");
        // Saving first asks for confirmation, and the SEND button shows up only once the file is
        // written.
        shadowOf(chat).clickMenuItem(R.id.id_save_to_file);
        Screens.idle();
        clickable(chat, "YES").performClick();
        assertTrue(Screens.waitUntil(() -> clickable(chat, "SEND") != null, 30000));
        clickable(chat, "SEND").performClick();
        // waitForNext returns the next Intent the screen starts, which must be a chooser. The
        // Intent it wraps carries the saved file's Uri in EXTRA_STREAM.
        Intent chooser = Screens.waitForNext(chat, 30000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri's path is read straight from disk as UTF-8, so the saved Uri has to point at a
        // local file path.
        String text = new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Boris Lind: " + MessagesTest.BORIS_ASKS));
        // Compares the first occurrence of the other name with the position of the quoted message
        // in the exported text.
        assertTrue(text, text.indexOf("Anna Berg") < text.indexOf(MessagesTest.BORIS_ASKS));
    }
}
