/*
 * Opens a conversation's stats screen by two routes, a chat's options menu and the analyzer's
 * conversation list, then reads its counts, percentages, chart and share text from the views. The
 * tests build on the signed-in base class's main screen and server, and use MessagesTest's row
 * lookup to find conversations. Each test waits for the total message count before reading the
 * other figures, because the screen fills them in while it counts the messages.
 */
package com.welvevik.vkfree;

import static com.welvevik.vkfree.MessagesTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.MatPreviewActivity;
import com.welvevik.vkfree.ui.MessagesActivity;
import com.welvevik.vkfree.ui.MessagesSelectionActivity;
import com.welvevik.vkfree.ui.SettingsActivity;
import com.welvevik.vkfree.ui.StatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A conversation's stats (StatsActivity), reached from the chat's menu and from the analyzer's tools. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends SignedInTest {

    private static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id belongs to a view that is not a TextView, and a
        // NullPointerException if the screen has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the stats have counted all the conversation's messages. */
    private static void waitForTotal(Activity stats, String total) throws InterruptedException {
        // Other figures are read right after this, so the wait on the total is what keeps them
        // from being read before the counting has finished.
        assertTrue(Screens.waitUntil(() -> total.equals(text(stats, R.id.total_messages)), 10000));
    }

    @Test
    public void theChatsMenuShowsWhoWroteHowMuchAndWhen() throws Exception {
        Activity messages = openFromDrawer("Messages", MessagesActivity.class);
        assertTrue(Screens.waitUntil(() -> row(messages, "Boris Lind") != null, 10000));
        Activity chat = ChatTest.openChat(messages, "Boris Lind");
        shadowOf(chat).clickMenuItem(R.id.id_analyzer);
        StatsActivity stats = follow(chat, StatsActivity.class);

        waitForTotal(stats, "3");
        assertEquals("Boris Lind", text(stats, R.id.name));
        assertEquals("1", text(stats, R.id.messages_you));
        assertEquals("2", text(stats, R.id.messages_user));
        // One of the three messages is mine: 1 of 3 is 33.3%, shown as 33%.
        assertEquals("33%", text(stats, R.id.messages_percentage));
        assertEquals("0", text(stats, R.id.words_you));
        assertEquals("8", text(stats, R.id.words_user));
        // None of the 8 words is mine, so my share of the words is 0%.
        assertEquals("0%", text(stats, R.id.words_percentage));
        assertEquals("1", text(stats, R.id.dialog_duration));
        // The photo count has a wait of its own, because a finished total does not mean the photo
        // count has been filled in yet.
        assertTrue(Screens.waitUntil(() -> "2".equals(text(stats, R.id.photo_count)), 10000));
        assertEquals("0", text(stats, R.id.video_count));

        // the chart: the messages of each day of April 2022 (all on the 16th), then of each month of the years
        LineChart chart = stats.findViewById(R.id.chart);
        assertEquals("April 2022", text(stats, R.id.date_text));
        // April has 30 days, so the month view holds 30 values, and they add up to the
        // conversation's 3 messages.
        assertEquals(30, chart.getValues().length);
        assertEquals(3, java.util.Arrays.stream(chart.getValues()).sum());
        stats.findViewById(R.id.btn_year).performClick();
        // The year view holds 12 monthly values, with January at index 0, so April's 3 messages
        // sit at index 3.
        assertArrayEquals(new int[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0}, chart.getValues());
        stats.findViewById(R.id.btn_left).performClick();
        // btn_left steps back one period, here from 2022 to 2021, a year with no messages.
        assertEquals("2021", text(stats, R.id.date_text));
        assertEquals(0, java.util.Arrays.stream(chart.getValues()).sum());

        stats.findViewById(R.id.btn_share).performClick();
        // The started intent is a chooser: the actual send intent, which carries the text, is read
        // from its EXTRA_INTENT extra.
        Intent share = shadowOf(stats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Conversation with Boris Lind: 3 messages (1 mine), 8 words"));
    }

    /** The analyzer's "Conversation statistics" list, after a tap on the conversation with the name. */
    private MessagesSelectionActivity pickFromAnalyzer(String name) throws Exception {
        SettingsActivity tools = openFromDrawer("Analyzer", SettingsActivity.class);
        clickable(tools, "Conversation statistics").performClick();
        MessagesSelectionActivity pick = follow(tools, MessagesSelectionActivity.class);
        // The list fills after it opens, so the row is waited for before it is tapped.
        assertTrue(Screens.waitUntil(() -> row(pick, name) != null, 10000));
        row(pick, name).performClick();
        return pick;
    }

    @Test
    public void theAnalyzerPicksAConversationForItsStats() throws Exception {
        MessagesSelectionActivity pick = pickFromAnalyzer("Clara Holm");
        StatsActivity stats = follow(pick, StatsActivity.class);

        waitForTotal(stats, "2");
        assertEquals("Clara Holm", text(stats, R.id.name));
        assertEquals("1", text(stats, R.id.messages_you));
        assertEquals("4", text(stats, R.id.words_user));
        // The pick list closes itself once the stats screen has been started from it.
        assertTrue(pick.isFinishing());
    }

    @Test
    public void theAnalyzerHasNoStatsForAGroupChat() throws Exception {
        // A group chat is added to the server before the analyzer's list loads, so it appears
        // among the conversations to pick.
        server.addChat("Lake trip", 1, "2,3");
        MessagesSelectionActivity pick = pickFromAnalyzer("Lake trip");

        // A dialog appears in place of a started stats screen.
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertTrue(Screens.texts(pick).contains("The analyzer has no data for group chats"));
        // the list stays for another pick
        assertFalse(pick.isFinishing());
    }

    @Test
    public void aLongConversationIsCountedBatchByBatch() throws Exception {
        // The messages alternate between the two users: an even i is sent by user 1, the signed-in
        // user. That gives 125 in each direction, so with Clara's 2 earlier messages the total is
        // 252 and mine are 1 + 125 = 126. Each added text has two words, so the 250 messages add
        // 500 words to the 9 already there, making 509.
        for (int i = 0; i < 250; i++) {
            server.addMessage(i % 2 == 0 ? 1 : 3, i % 2 == 0 ? 3 : 1, "message " + i);
        }
        MessagesSelectionActivity pick = pickFromAnalyzer("Clara Holm");
        StatsActivity stats = follow(pick, StatsActivity.class);

        waitForTotal(stats, "252");
        assertEquals("126", text(stats, R.id.messages_you));
        assertEquals("509", text(stats, R.id.total_words));
    }

    /** The swear-word preview, which nothing opens: started by its intent with the conversation's id. */
    @Test
    public void theSwearWordPreviewListsTheConversationsTexts() throws Exception {
        // The id is passed straight in the intent's extra; conversation 2 is the one whose texts
        // include Boris's question.
        Activity preview = Screens.launch(new Intent(context, MatPreviewActivity.class).putExtra("extra.DIALOG_ID", 2));
        assertTrue(Screens.waitUntil(() -> Screens.texts(preview).contains(MessagesTest.BORIS_ASKS), 10000));
    }
}
