/*
 * Drives a group chat's screens through Robolectric as the signed-in user and checks each action
 * twice: in the chat or message JSON that server stores, and in the views on screen. openChat
 * seeds a chat titled "Lake trip" with an admin and member ids, opens it from the Messages list
 * and keeps it in the chat field. openSettings builds on that by clicking the chat's id_chat menu
 * item and launching the settings activity the chat started. Tests then click rows, menu items and
 * dialog choices, and poll with Screens.waitUntil until server and screen agree. openLastPhoto
 * reads the chat field, so a chat must be opened before it is called.
 */
package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.choose;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A group chat's settings (EditChatActivity from the chat's menu), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditChatTest extends SignedInTest {
    /**
     * The chat screen opened last. It is set by openChat and by the one-to-one photos test, and
     * read by openSettings, openLastPhoto and the tests that post, pin or delete in it.
     */
    private Activity chat;

    /** The chat the admin made with the others, opened from the conversations list. */
    private Activity openChat(int admin, String userIds) throws Exception {
        // The chat is seeded before the Messages list opens, so the list's first load already
        // contains it.
        server.addChat("Lake trip", admin, userIds);
        Activity messages = openFromDrawer("Messages", com.welvevik.vkfree.ui.MessagesActivity.class);
        // The conversations load asynchronously, so the row is polled for up to 30 seconds before
        // it is opened.
        assertTrue(Screens.waitUntil(() -> row(messages, "Lake trip") != null, 30000));
        chat = ChatTest.openChat(messages, "Lake trip");
        return chat;
    }

    /**
     * Opens the chat's settings from its menu and returns only once the member "Clara Holm" is
     * listed. Callers can therefore click member rows or menu items at once, without waiting
     * again.
     */
    private Activity openSettings(int admin, String userIds) throws Exception {
        shadowOf(openChat(admin, userIds)).clickMenuItem(R.id.id_chat);
        // Screens.waitFor returns the intent that the chat started for the settings screen.
        // Screens.launch then creates that activity from it, because Robolectric only records
        // started intents.
        Activity edit = Screens.launch(Screens.waitFor(chat, "com.welvevik.vkfree.ui.EditChatActivity", 30000));
        assertTrue(Screens.waitUntil(() -> row(edit, "Clara Holm") != null, 30000));
        return edit;
    }

    /**
     * Posts a message, pins it through its row's menu and unpins it with the pinned panel's close
     * button. After each step both the server's "pinned" flag and the panel's visibility are
     * polled.
     */
    @Test
    public void aMessageIsPinnedFromItsMenuAndUnpinnedFromThePanel() throws Exception {
        openChat(1, "2,3");
        // The text field is looked up inside the buttons container, because R.id.text is searched
        // only within that view.
        chat.findViewById(R.id.buttons).<EditText>findViewById(R.id.text).setText("Meet at the pier");
        Screens.idle();
        chat.findViewById(R.id.btn_post).performClick();
        // the row is the sent placeholder until the server's copy takes its place
        Object fragment = ((androidx.fragment.app.FragmentActivity) chat).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.ui.fragment.MessagesFragment).findFirst().get();
        // A one-element array lets the lambda write the id it finds; 0 means no server message
        // carries the posted text yet.
        int[] id = {0};
        assertTrue(Screens.waitUntil(() -> {
            // Scans the server's message ids from 5006 up to 5019. A miss writes 0 back, so only a
            // match leaves id[0] non-zero, and that also ends the loop.
            for (int i = 5006; i < 5020 && id[0] == 0; i++) {
                org.json.JSONObject m = server.message(i);
                id[0] = m != null && "Meet at the pier".equals(m.optString("text")) ? i : 0;
            }
            // The wait also needs the fragment's adapter, read by reflection from its
            // messagesAdapter field, to hold a message under that server id. Only then has the
            // server's copy replaced the placeholder, so the row tapped next stands for the real
            // message.
            return id[0] != 0 && ((app.newsfeed.ThreadItemsAdapter) org.robolectric.util.ReflectionHelpers
                    .getField(fragment, "messagesAdapter")).getMessage(id[0]) != null;
        }, 30000));
        // Tapping the message row opens its action list, and "Pin" is chosen from it by its text.
        row(chat, "Meet at the pier").performClick();
        Screens.idle();
        choose(chat, "Pin");
        // Pinning is checked on the server first and then on screen, because the request and the
        // panel's update both finish asynchronously.
        assertTrue(Screens.waitUntil(() -> server.message(id[0]).optBoolean("pinned"), 30000));
        assertTrue(Screens.waitUntil(() -> chat.findViewById(R.id.pinned_panel).isShown(), 30000));

        // The panel's close button unpins, so both the server flag and the panel's visibility must
        // go back.
        chat.findViewById(R.id.pinned_close).performClick();
        assertTrue(Screens.waitUntil(() -> !server.message(id[0]).optBoolean("pinned"), 30000));
        assertTrue(Screens.waitUntil(() -> !chat.findViewById(R.id.pinned_panel).isShown(), 30000));
    }

    /**
     * Renames the chat through the id_chat_title dialog. Every EditText found in the activity's
     * views gets the new title, then OK confirms. The server's title and the settings screen's
     * RESULT_OK are both awaited.
     */
    @Test
    public void theTitleIsChanged() throws Exception {
        Activity edit = openSettings(1, "2,3");
        assertTrue(Screens.texts(edit).containsAll(Arrays.asList("Anna Berg", "Boris Lind")));
        shadowOf(edit).clickMenuItem(R.id.id_chat_title);
        Screens.idle();
        for (android.view.View view : Screens.views(edit)) {
            if (view instanceof EditText) {
                ((EditText) view).setText("Lake trip in May");
            }
        }
        clickable(edit, "OK").performClick();
        assertTrue(Screens.waitUntil(() -> server.chat(1).optString("title").equals("Lake trip in May"), 30000));
        assertTrue(Screens.waitUntil(() -> shadowOf(edit).getResultCode() == Activity.RESULT_OK, 30000));
    }

    @Test
    public void aMemberIsRemovedAndAddedAgain() throws Exception {
        // Admin 1 with members "2,3" is seeded. Removing Clara and confirming leaves the stored
        // members as "[1,2]", so Clara is user 3 here.
        Activity edit = openSettings(1, "2,3");
        row(edit, "Clara Holm").performClick();
        confirm();
        assertTrue(Screens.waitUntil(() -> server.chat(1).optJSONArray("members").toString().equals("[1,2]"), 30000));
        assertTrue(Screens.waitUntil(() -> row(edit, "Clara Holm") == null, 30000));

        // Once "SAVE" appears, the add dialog is the tail of the screen's texts. The sublist from
        // "Add a member" to the end must be exactly the title, Clara, and the two buttons, so no
        // current member is offered.
        shadowOf(edit).clickMenuItem(R.id.id_add_member);
        // Anna's friends who are not in the chat
        assertTrue(Screens.waitUntil(() -> Screens.texts(edit).contains("SAVE"), 30000));
        assertEquals(Arrays.asList("Add a member", "Clara Holm", "CANCEL", "SAVE"),
                Screens.texts(edit).subList(Screens.texts(edit).indexOf("Add a member"), Screens.texts(edit).size()));
        clickable(edit, "Clara Holm").performClick();
        clickable(edit, "SAVE").performClick();
        // Adding Clara back appends user 3 to the end of the stored members, giving "[1,2,3]".
        assertTrue(Screens.waitUntil(() -> server.chat(1).optJSONArray("members").toString().equals("[1,2,3]"), 30000));
        assertTrue(Screens.waitUntil(() -> row(edit, "Clara Holm") != null, 30000));
    }

    @Test
    public void aMemberWhoIsNotTheAdminCantRemoveAnother() throws Exception {
        // User 2 is made the chat's admin, so the signed-in user is only a member, and the stored
        // members start as "[2,1,3]" with the admin first.
        Activity edit = openSettings(2, "1,3");
        row(edit, "Clara Holm").performClick();
        confirm();
        // The condition never holds, so this is a plain one-second pause. It gives a refused
        // removal time to go through before the unchanged list is checked.
        Screens.waitUntil(() -> false, 1000);
        assertEquals("[2,1,3]", server.chat(1).optJSONArray("members").toString());
        assertNotNull(row(edit, "Clara Holm"));
    }

    @Test
    public void theUserLeavesTheChat() throws Exception {
        // Leaving removes user 1 from "[2,1,3]", leaving "[2,3]", and the settings screen then
        // finishes.
        Activity edit = openSettings(2, "1,3");
        shadowOf(edit).clickMenuItem(R.id.id_leave_chat);
        confirm();
        assertTrue(Screens.waitUntil(() -> server.chat(1).optJSONArray("members").toString().equals("[2,3]"), 30000));
        assertTrue(Screens.waitUntil(edit::isFinishing, 30000));
    }

    @Test
    public void aPhotoFromTheGalleryBecomesTheChatsPhotoAndIsDeleted() throws Exception {
        Activity edit = openSettings(1, "2,3");
        shadowOf(edit).clickMenuItem(R.id.id_chat_photo);
        Screens.idle();
        choose(edit, "From the gallery");
        // Choosing the gallery starts an ACTION_GET_CONTENT activity for a result. The test
        // answers it itself with receiveResult and a temporary file's Uri.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("chat", ".jpg");
        // The file holds the JPEG start-of-image marker followed by three more bytes, not a whole
        // picture. The test only checks that the server's chat gains a "photo" key.
        Files.write(image.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(Screens.waitUntil(() -> server.chat(1).has("photo"), 30000));

        // The same photo menu item is used again, and "Delete photo" must remove the key from the
        // stored chat.
        shadowOf(edit).clickMenuItem(R.id.id_chat_photo);
        Screens.idle();
        choose(edit, "Delete photo");
        assertTrue(Screens.waitUntil(() -> !server.chat(1).has("photo"), 30000));
    }

    /** Opens the conversation's photos from the chat's menu and, once count show after the list's header, the last one's gallery. */
    private Activity openLastPhoto(int count) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.id_chat_attachments);
        Activity photos = follow(chat, com.welvevik.vkfree.ui.ChatAttachmentsActivity.class);
        // Takes the first RecyclerView found among the photos screen's views as the photo grid.
        androidx.recyclerview.widget.RecyclerView grid = Screens.views(photos).stream()
                .filter(v -> v instanceof androidx.recyclerview.widget.RecyclerView).map(v -> (androidx.recyclerview.widget.RecyclerView) v)
                .findFirst().get();
        // Example: with count 2 the adapter must report 3 items, the header plus two photos.
        assertTrue(Screens.waitUntil(() -> grid.getAdapter().getItemCount() == count + 1, 30000));
        // The last attached child is clicked, so the gallery should open on the last photo.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        return follow(photos, com.welvevik.vkfree.ui.PhotoGalleryActivity.class);
    }

    @Test
    public void theConversationsPhotosAreListedFromTheChatsMenu() throws Exception {
        Activity messages = openFromDrawer("Messages", com.welvevik.vkfree.ui.MessagesActivity.class);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
        chat = ChatTest.openChat(messages, "Boris Lind");
        // The one-to-one chat with Boris has two photos in its conversation, so the gallery opened
        // on the last one reads "2 of 2".
        waitForText(openLastPhoto(2), "2 of 2");
    }

    @Test
    public void aPhotoSentInAGroupChatIsListedWithItsPhotosButNotADeletedMessagesOne() throws Exception {
        openChat(1, "2,3");
        // User 2 sends two messages with photos into the chat. Deleting "Boats" must drop its
        // photo, so only one photo remains and the gallery opened on it reads "1 of 1".
        server.addMessage(2, 2000000001, "From the pier", "photo2_201");
        server.addMessage(2, 2000000001, "Boats", "photo1_102");
        assertTrue(Screens.waitUntil(() -> row(chat, "Boats") != null, 30000));
        row(chat, "Boats").performClick();
        Screens.idle();
        choose(chat, "Delete");
        assertTrue(Screens.waitUntil(() -> row(chat, "Boats") == null, 30000));
        waitForText(openLastPhoto(1), "1 of 1");
    }
}
