package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversations list and the chat load their further pages as they are scrolled, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagePagesTest extends ServerTest {

    @Test
    public void theConversationsAfterTheFirstHundredLoadAsTheListScrollsToItsEnd() throws Exception {
        for (int i = 1; i <= 100; i++) {
            server.addChat("Trip " + i, 2, "1");
        }
        Activity messages = MessagesTest.openMessages(context);
        assertTrue(Screens.waitUntil(() -> row(messages, "Trip 100") != null, 30000));
        // Boris's conversation is on the second page
        RecyclerView list = messages.findViewById(android.R.id.list);
        assertTrue(Screens.waitUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return row(messages, "Boris Lind") != null;
        }, 30000));
        assertEquals(103, list.getAdapter().getItemCount());
    }

    @Test
    public void theChatOpensAtTheNewestMessageAndItsOlderOnesComeAsItIsScrolledUp() throws Exception {
        // Boris's conversation: the three of the seed data and these, 75 messages
        for (int i = 1; i <= 72; i++) {
            server.addMessage(2, 1, "Line " + i);
        }
        Activity messages = MessagesTest.openMessages(context);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 30000));
        Activity chat = ChatTest.openChat(messages, "Boris Lind");
        RecyclerView history = chat.findViewById(android.R.id.list);
        Screens.waitUntil(() -> false, 1000);
        // the first page holds the newest 50, shown at the newest; the next page waits for the scroll up
        assertTrue(Screens.texts(chat).contains("Line 72"));
        assertEquals(50 + 2, history.getAdapter().getItemCount());
        assertTrue(Screens.waitUntil(() -> {
            history.scrollToPosition(0);
            return history.getAdapter().getItemCount() == 75 + 2;
        }, 30000));
        history.scrollToPosition(3);
        SignedInTest.waitForText(chat, MessagesTest.BORIS_ASKS);
    }
}
