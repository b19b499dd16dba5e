/*
 * Exercises poll screens against the test server. A poll is parsed from the server's stored JSON
 * and opened through the app's own IntentFactory. The tests tap answers and result rows, pick from
 * the list dialogs that follow, and compare what the screen shows with the voters the server then
 * stores. The field screen is the activity the text helpers search, so a test switches screens by
 * reassigning it. Poll editing runs EditPollActivity directly with owner and poll ids in its
 * extras and reads the stored poll back by owner and id.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiPoll;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditPollActivity;
import com.welvevik.vkfree.ui.VotersListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import api.IntentFactory;

/** Polls: voting and taking the vote back, the voters, and creating and editing a poll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class PollsTest extends ServerTest {
    /**
     * The activity searched by shown and shows; openPoll, the direct launches and the stale-screen
     * test all reassign it.
     */
    private Activity screen;

    @Before
    public void signIn() throws Exception {
        // Signs in before each test and closes the signed-in screen, so the account stays stored
        // while poll screens are launched on their own.
        SignedInTest.signIn(context).finish();
    }

    /** The poll screen as the code opens a poll (IntentFactory.newPollIntent). */
    private void openPoll(int id) throws Exception {
        // Owner -10 holds the polls 601 and 602 used below; the server JSON goes through
        // VKApiPoll.parse before the app's intent is built from it.
        VKApiPoll poll = new VKApiPoll().parse(server.poll(-10, id));
        screen = Screens.launch(IntentFactory.newPollIntent(poll, null));
    }

    private View shown(String text) {
        for (View view : Screens.views(screen)) {
            // The whole text must be equal, so "Sunday" does not match the result row "Sunday: 2
            // (67%)" with its check mark; the first match in the view tree is returned.
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return shown(text) != null;
    }

    private void choose(String item) throws Exception {
        // Waits up to ten seconds for the latest dialog to be an AlertDialog holding a list.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Items are compared by String.valueOf, and the first equal one is clicked; when none
            // matches, the AssertionError names the item asked for.
            if (item.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                dialog.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private static JSONArray voters(JSONObject poll, int answer) throws Exception {
        // The voters the server stored for the answer at that zero-based index.
        return poll.getJSONArray("answers").getJSONObject(answer).getJSONArray("voters");
    }

    @Test
    public void aVoteIsCountedShownAndTakenBack() throws Exception {
        openPoll(601);
        assertTrue(Screens.waitUntil(() -> shows("Sunday"), 10000));
        shown("Sunday").performClick();
        // Voting for Sunday makes two of three votes: 2/3 is 66.7%, shown as 67%, and Saturday's
        // 1/3 is shown as 33%.
        assertTrue(Screens.waitUntil(() -> shows("Sunday: 2 (67%) \u2713"), 10000));
        assertTrue(shows("Saturday: 1 (33%)") && shows("3 votes"));
        // User 1 is appended after the voter already there, giving [3,1] for answer 1.
        assertEquals("[3,1]", voters(server.poll(-10, 601), 1).toString());

        shown("Sunday: 2 (67%) \u2713").performClick();
        // Tapping the voted row opens a menu; taking the vote back removes user 1 and leaves two
        // votes.
        choose("Take my vote back");
        assertTrue(Screens.waitUntil(() -> shows("Sunday") && shows("2 votes"), 10000));
        assertEquals("[3]", voters(server.poll(-10, 601), 1).toString());
    }

    @Test
    public void aSecondVoteFromAStaleScreenIsRefusedAndReported() throws Exception {
        openPoll(601);
        // Two screens of the same poll are opened and the vote goes through the newer one, so the
        // older one still offers the answers as unvoted.
        Activity stale = screen;
        openPoll(601);
        assertTrue(Screens.waitUntil(() -> shows("Sunday"), 10000));
        shown("Sunday").performClick();
        assertTrue(Screens.waitUntil(() -> shows("Sunday: 2 (67%) \u2713"), 10000));
        screen = stale;
        // The old screen's vote reaches the server as a second vote. The app starts its error
        // screen, and answer 0's voters stay [2].
        shown("Saturday").performClick();
        Intent error = Screens.waitFor(stale, "com.welvevik.vkfree.ui.ErrorActivity", 10000);
        assertNotNull(error);
        assertEquals("[2]", voters(server.poll(-10, 601), 0).toString());
    }

    @Test
    public void theVotersOfAnAnswerAreListedAndOpenTheirProfiles() throws Exception {
        openPoll(601);
        assertTrue(Screens.waitUntil(() -> shows("Saturday"), 10000));
        shown("Saturday").performClick();
        assertTrue(Screens.waitUntil(() -> shows("Saturday: 2 (67%) \u2713"), 10000));
        // On a voted poll, a result row's menu offers the voters of that answer.
        shown("Saturday: 2 (67%) \u2713").performClick();
        choose("Voters");
        Intent intent = Screens.waitFor(screen, VotersListActivity.class.getName(), 10000);
        assertNotNull(intent);
        screen = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> shows("Boris Lind") && shows("Anna Berg"), 10000));
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Tapping a voter's row opens that user's profile, with id 2 in its extras.
        DrawerScreens.row(list, "Boris Lind").performClick();
        Intent profile = Screens.waitFor(screen, "com.welvevik.vkfree.ui.ProfileActivity", 10000);
        assertEquals(2, profile.getIntExtra("extra.profile_id", 0));
    }

    @Test
    public void anAnonymousMultipleChoicePollTakesTheCheckedAnswersAndHidesItsVoters() throws Exception {
        openPoll(602);
        assertTrue(Screens.waitUntil(() -> shows("Canoes"), 10000));
        ((CheckBox) shown("Canoes")).setChecked(true);
        ((CheckBox) shown("Rowing boats")).setChecked(true);
        // In this multiple-choice poll the answers are check boxes, and nothing is sent until
        // "Vote" is pressed. Answers 0 and 2 each gain user 1.
        shown("Vote").performClick();
        assertTrue(Screens.waitUntil(() -> shows("Canoes: 1 (50%) \u2713"), 10000));
        assertEquals("[1]", voters(server.poll(-10, 602), 0).toString());
        assertEquals("[1]", voters(server.poll(-10, 602), 2).toString());
        // The poll is anonymous, so tapping a result row opens no dialog.
        shown("Kayaks: 1 (50%)").performClick();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPollIsCreatedAsTheComposerOpensTheEditor() throws Exception {
        // With only an owner id the editor starts empty. The first answer row's field is
        // R.id.edit_text, and each added row comes last in the container.
        screen = Screens.launch(new Intent(context, EditPollActivity.class).putExtra("EXTRA_OWNER_ID", 1));
        ((EditText) screen.findViewById(R.id.edit_poll_question)).setText("Lake or pool?");
        ((EditText) screen.findViewById(R.id.edit_text)).setText("Lake");
        screen.findViewById(R.id.edit_poll_add_answer_button).performClick();
        ViewGroupTexts.last(screen.findViewById(R.id.edit_poll_answers_container)).setText("Pool");
        ((CheckBox) screen.findViewById(R.id.edit_poll_multi_checkbox)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The created poll comes back as a parcelable extra, and its id finds the stored poll
        // under owner 1.
        VKApiPoll created = shadowOf(screen).getResultIntent().getParcelableExtra("EXTRA_RESULT_POLL");
        JSONObject stored = server.poll(1, created.id);
        assertEquals("Lake or pool?", stored.getString("question"));
        assertEquals(2, stored.getJSONArray("answers").length());
        assertTrue(stored.getBoolean("multiple"));
    }

    @Test
    public void aPollWithoutQuestionOrAnswersIsRefused() throws Exception {
        screen = Screens.launch(new Intent(context, EditPollActivity.class).putExtra("EXTRA_OWNER_ID", 1));
        // Done is pressed once with nothing filled in and again with an answer but no question;
        // neither press closes the editor.
        shadowOf(screen).clickMenuItem(R.id.id_done);
        ((EditText) screen.findViewById(R.id.edit_text)).setText("Lake");
        shadowOf(screen).clickMenuItem(R.id.id_done);
        // Used as a pause of up to two seconds. Its result is ignored, and the next line checks
        // that the screen is still open.
        Screens.waitUntil(screen::isFinishing, 2000);
        assertFalse(screen.isFinishing());
        // No poll was stored under id 604.
        assertEquals(null, server.poll(1, 604));
    }

    @Test
    public void aPollIsEditedAsItsAttachmentOpensTheEditor() throws Exception {
        // With a poll id the editor loads that poll, so the test waits until its question is
        // filled in.
        screen = Screens.launch(new Intent(context, EditPollActivity.class)
                .putExtra("EXTRA_POLL_ID", 603).putExtra("EXTRA_OWNER_ID", 1));
        EditText question = screen.findViewById(R.id.edit_poll_question);
        assertTrue(Screens.waitUntil(() -> "Swim or run tomorrow?".equals(question.getText().toString()), 10000));
        question.setText("Swim or cycle tomorrow?");
        android.view.ViewGroup answers = screen.findViewById(R.id.edit_poll_answers_container);
        // The second answer row is deleted and a new last row gets "Cycle". The stored answers are
        // then the first one kept and the new one, two in all.
        answers.getChildAt(1).findViewById(R.id.delete_button).performClick();
        screen.findViewById(R.id.edit_poll_add_answer_button).performClick();
        ViewGroupTexts.last(answers).setText("Cycle");
        shadowOf(screen).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(screen::isFinishing, 10000));
        JSONObject stored = server.poll(1, 603);
        assertEquals("Swim or cycle tomorrow?", stored.getString("question"));
        assertEquals("Swim", stored.getJSONArray("answers").getJSONObject(0).getString("text"));
        assertEquals("Cycle", stored.getJSONArray("answers").getJSONObject(1).getString("text"));
        assertEquals(2, stored.getJSONArray("answers").length());
    }

    @Test
    public void anAnswerAddedWhileEditingAPollOutlivesTheScreenBeingRecreated() throws Exception {
        // Built with an ActivityController so the same editor can be recreated as on a
        // configuration change.
        org.robolectric.android.controller.ActivityController<EditPollActivity> editor = org.robolectric.Robolectric.buildActivity(
                EditPollActivity.class, new Intent(context, EditPollActivity.class)
                        .putExtra("EXTRA_POLL_ID", 603).putExtra("EXTRA_OWNER_ID", 1)).setup();
        Screens.idle();
        EditText question = editor.get().findViewById(R.id.edit_poll_question);
        assertTrue(Screens.waitUntil(() -> "Swim or run tomorrow?".equals(question.getText().toString()), 10000));
        editor.get().findViewById(R.id.edit_poll_add_answer_button).performClick();
        ViewGroupTexts.last(editor.get().findViewById(R.id.edit_poll_answers_container)).setText("Cycle");
        // After recreation the last row must still read "Cycle", not only the answers loaded from
        // the server.
        screen = editor.recreate().get();
        // The condition is never true, so this always waits the full two seconds before the check.
        Screens.waitUntil(() -> false, 2000);
        assertEquals("Cycle", ViewGroupTexts.last(screen.findViewById(R.id.edit_poll_answers_container)).getText().toString());
    }

    /** The answer rows' text fields. */
    private static class ViewGroupTexts {
        static EditText last(android.view.ViewGroup rows) {
            // Returns the field of the container's last row; an empty container has no last child,
            // and the call then fails.
            return rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.edit_text);
        }
    }
}
