/*
 * Drives the post composer and its editors end to end against the test server. A test reaches
 * NewPostActivity from the own wall, the main screen, a community page, a post's page or a chat,
 * and fills in text and attachments. It then presses done and reads the stored post, comment,
 * poll, photo or message back from the server by owner and id. Finished screens' results are
 * handed to their openers through the Robolectric shadows, after which the wall, page or chat
 * shows the change. getNextStartedActivityForResult yields a screen's started-for-result intents
 * in the order they were started, so each test takes them in that order.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.vk.sdk.api.model.VKApiPoll;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditPollActivity;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.PostDetailsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The post composer (NewPostActivity) from a wall and the main screen, and the post and comment editors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PostsTest extends SignedInTest {

    @Before
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The own profile's wall, and its button's composer. */
    NewPostActivity composeOnOwnWall(ProfileActivity[] profile) throws Exception {
        // The profile is passed back through the one-element array, because callers later hand the
        // composer's result to it.
        profile[0] = openFromDrawer("My profile", ProfileActivity.class);
        // Waits for the newest wall post so the wall has loaded before its button is tapped.
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], WallTest.LATEST) != null, 10000));
        profile[0].findViewById(R.id.fabbutton).performClick();
        return follow(profile[0], NewPostActivity.class);
    }

    /** The composer's text field (the toolbar's title is a "text" too). */
    static EditText input(Activity compose) {
        // Looked up inside R.id.fragment, because the toolbar's title also carries the id text and
        // a search of the whole screen could return it.
        return compose.findViewById(R.id.fragment).findViewById(R.id.text);
    }

    /** Picks the item of the composer's "more attachments" list. */
    static void moreAttachments(NewPostActivity compose, int index) {
        // Opens the list behind the document button and clicks by position. The tests use 0 for a
        // file, 2 for a poll, 3 for a link and 4 for a video.
        compose.findViewById(R.id.btn_doc).performClick();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Screens.idle();
    }

    /** The stored post of the owner with the text, or null. */
    JSONObject stored(int ownerId, String text) {
        // Scans ids 1 to 99 of the owner's wall and returns the first post whose text is equal, so
        // a post stored under a higher id is not found.
        for (int id = 1; id < 100; id++) {
            JSONObject post = server.post(ownerId, id);
            if (post != null && text.equals(post.optString("text"))) {
                return post;
            }
        }
        return null;
    }

    /** Sets the composer's publish date: days after today (the timer offers an hour from now, tomorrow after 23:00), at the hour and minute. */
    static Calendar setTimer(NewPostActivity compose, int days, int hour, int minute) {
        compose.findViewById(R.id.btn_timer).performClick();
        Screens.idle();
        Calendar date = Calendar.getInstance();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The date is changed only when a DatePicker is found; without one, the returned calendar
        // stays at the current time.
        for (View view : Screens.views(dialog)) {
            if (view instanceof DatePicker) {
                DatePicker picker = (DatePicker) view;
                // Keeps today's date, sets the hour, the minute and zero seconds, then shifts by
                // days. Days 1 at 9:30 gives tomorrow at 09:30:00, and days -1 at 0:00 gives
                // yesterday's midnight, already past. The milliseconds of the current time are
                // left as they are.
                date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
                date.add(Calendar.DAY_OF_MONTH, days);
                picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            } else if (view instanceof TimePicker) {
                ((TimePicker) view).setHour(hour);
                ((TimePicker) view).setMinute(minute);
            }
        }
        // The positive button confirms the dialog, so the composer takes the picked date.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Returned so a test can compare the stored publish date with it.
        return date;
    }

    @Test
    public void aPostWithALinkFromTheProfileAppearsOnTheWall() throws Exception {
        ProfileActivity[] profile = new ProfileActivity[1];
        NewPostActivity compose = composeOnOwnWall(profile);
        input(compose).setText("Ice on the lake");
        // Position 3 opens the link dialog, whose field and confirm button belong to the dialog's
        // window, not the composer.
        moreAttachments(compose, 3);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit)).setText("https://example.com/ice");
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        Screens.idle();
        // The composer lists the confirmed link as an attachment row.
        assertTrue(Screens.texts(compose).contains("Link: https://example.com/ice"));

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        JSONObject post = stored(1, "Ice on the lake");
        // The composer's result carries the new post's id, which matches the server's copy.
        assertEquals(post.getInt("id"), shadowOf(compose).getResultIntent().getIntExtra("id", 0));
        assertEquals("https://example.com/ice", post.getJSONArray("attachments").getString(0));

        // The profile's pending started-for-result intent is answered with the composer's result,
        // and the new post then appears on the wall.
        shadowOf(profile[0]).receiveResult(shadowOf(profile[0]).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], "Ice on the lake") != null, 10000));
    }

    @Test
    public void aSecondLinkReplacesTheFirstInThePost() throws Exception {
        NewPostActivity compose = composeOnOwnWall(new ProfileActivity[1]);
        input(compose).setText("The ice is gone");
        // The second link, added through the same dialog, replaces the first, so the stored post
        // has one attachment, the later link.
        for (String link : new String[] {"https://example.com/ice", "https://example.com/thaw"}) {
            moreAttachments(compose, 3);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) dialog.findViewById(R.id.edit)).setText(link);
            dialog.findViewById(R.id.dialog_custom_confirm).performClick();
            Screens.idle();
        }

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        JSONArray attachments = stored(1, "The ice is gone").getJSONArray("attachments");
        assertEquals(attachments.toString(), 1, attachments.length());
        assertEquals("https://example.com/thaw", attachments.getString(0));
    }

    @Test
    public void theMainScreensPostIsPostponedAndForFriendsOnly() throws Exception {
        main.findViewById(R.id.fabbutton).performClick();
        NewPostActivity compose = follow(main, NewPostActivity.class);
        // Friends-only is a composer menu item; clickMenuItem's true result means the item was
        // handled.
        assertTrue(shadowOf(compose).clickMenuItem(R.id.new_post_friends_only));
        input(compose).setText("Tickets for the concert");

        Calendar tomorrow = setTimer(compose, 1, 9, 30);
        // Once a date is set, the composer shows its publish timer.
        assertTrue(compose.findViewById(R.id.publish_timer).isShown());

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        JSONObject post = stored(1, "Tickets for the concert");
        assertEquals("postpone", post.getString("post_type"));
        assertEquals(1, post.getInt("friends_only"));
        // The stored date is in seconds. Dividing the calendar's milliseconds by 1000 drops the
        // leftover milliseconds of the current time, so a time ending in 500 ms becomes the whole
        // second before it.
        assertEquals(tomorrow.getTimeInMillis() / 1000, post.getLong("date"));
    }

    @Test
    public void anAdminsPostOnTheCommunitysWallGoesOutAsTheCommunitySigned() throws Exception {
        // Makes user 1 an admin of community 10, whose wall posts are stored under owner -10.
        server.addAdmin(10, 1);
        Activity communities = openFromDrawer("Communities", com.welvevik.vkfree.ui.CommunitiesActivity.class);
        assertTrue(Screens.waitUntil(() -> clickable(communities, "Lake Club") != null, 10000));
        clickable(communities, "Lake Club").performClick();
        ProfileActivity page = follow(communities, ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(page, "Club meeting on Saturday at noon") != null, 10000));
        page.findViewById(R.id.fabbutton).performClick();
        NewPostActivity compose = follow(page, NewPostActivity.class);
        // With signed turned on, the stored post comes from the community (-10) and names user 1
        // as its signer.
        assertTrue(shadowOf(compose).clickMenuItem(R.id.new_post_signed));
        input(compose).setText("Club evening on Friday");
        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        JSONObject post = stored(-10, "Club evening on Friday");
        assertEquals(-10, post.getInt("from_id"));
        assertEquals(1, post.getInt("signer_id"));
    }

    @Test
    public void anEmptyPostIsNotSentAPastPublishDateIsExplainedAndAFailedPostStays() throws Exception {
        NewPostActivity compose = composeOnOwnWall(new ProfileActivity[1]);
        // An empty post neither closes the composer nor shows a dialog.
        compose.findViewById(R.id.btn_done).performClick();
        Screens.idle();
        assertFalse(compose.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        input(compose).setText("Back in time");
        // Yesterday at 00:00, which is already past when the post is sent.
        setTimer(compose, -1, 0, 0);
        compose.findViewById(R.id.btn_done).performClick();
        Intent error = Screens.waitFor(compose, ErrorActivity.class.getName(), 10000);
        // The server refuses the past date, and the app shows its error screen with the
        // publish-date message; the composer stays open and no post is stored.
        assertEquals(context.getString(R.string.label_vk_error_100_publish_date), error.getStringExtra("arg.EXTRA_MESSAGE"));
        assertFalse(compose.isFinishing());
        assertTrue(stored(1, "Back in time") == null);

        // the server can't be reached: the sending dialog goes away and the post stays in the composer
        server.stop();
        compose.findViewById(R.id.btn_done).performClick();
        Screens.idle();
        // The sending dialog is found by its fragment tag, "progress_dialog", in the composer's
        // support fragment manager.
        assertTrue(Screens.waitUntil(() -> compose.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null, 10000));
        assertFalse(compose.isFinishing());
        assertEquals("Back in time", input(compose).getText().toString());
    }

    /** Sends the editor's text, and hands its result back to the screen that opened it. */
    static void saveEdit(Activity from, NewPostActivity edit, String text) throws Exception {
        input(edit).setText(text);
        edit.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(edit::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Answers the opener's next started-for-result intent, which must be the editor's, with
        // the editor's result code and data.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
    }

    @Test
    public void aPostIsEditedFromTheWallsMenu() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile, WallTest.LATEST) != null, 10000));
        // Opens the latest post's menu and its edit item; the editor starts filled in with the
        // post's text.
        WallTest.menu(profile, WallTest.LATEST, R.id.more_edit);
        NewPostActivity edit = follow(profile, NewPostActivity.class);
        assertEquals(WallTest.LATEST, input(edit).getText().toString());
        saveEdit(profile, edit, "Reading by the fire tonight");
        // User 1's latest post is stored under id 57, so the edit is read back from there.
        assertEquals("Reading by the fire tonight", server.post(1, 57).getString("text"));
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile, "Reading by the fire tonight") != null, 10000));
    }

    @Test
    public void aCommentIsEditedFromThePostsPage() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile, WallTest.PINNED) != null, 10000));
        // Tapping the pinned post's text opens its page, where its comments are listed.
        WallTest.row(profile, WallTest.PINNED).findViewById(R.id.text).performClick();
        PostDetailsActivity page = follow(profile, PostDetailsActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(page, "So early this year") != null, 10000));
        ((EditText) page.findViewById(R.id.comment_text)).setText("Lovely light");
        // Sends a new comment from the page's field, which then shows up as a row of the page.
        page.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> WallTest.row(page, "Lovely light") != null, 10000));

        // Position 3 of the comment's action list opens the comment in the editor.
        WallTest.commentAction(page, "Lovely light", 3);
        NewPostActivity edit = follow(page, NewPostActivity.class);
        assertEquals("Lovely light", input(edit).getText().toString());
        saveEdit(page, edit, "Lovely morning light");
        assertTrue(Screens.waitUntil(() -> WallTest.row(page, "Lovely morning light") != null, 10000));
    }

    @Test
    public void aPollMadeFromTheComposerIsPostedWithThePostShownOnTheWallAndVotedOnThePostsPage() throws Exception {
        ProfileActivity[] profile = new ProfileActivity[1];
        NewPostActivity compose = composeOnOwnWall(profile);
        // Taken before any attachment screen starts; it is handed later, with the composer's
        // result, to the profile.
        Intent composer = shadowOf(compose).getNextStartedActivityForResult().intent;
        input(compose).setText("Where do we swim on Sunday?");
        // Position 2 starts the poll editor for a result, and the poll is stored on the server
        // when the editor finishes, before the post is sent.
        moreAttachments(compose, 2);
        EditPollActivity editor = follow(compose, EditPollActivity.class);
        ((EditText) editor.findViewById(R.id.edit_poll_question)).setText("Lake or pool?");
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Lake");
        editor.findViewById(R.id.edit_poll_add_answer_button).performClick();
        ViewGroup answers = editor.findViewById(R.id.edit_poll_answers_container);
        ((EditText) answers.getChildAt(answers.getChildCount() - 1).findViewById(R.id.edit_text)).setText("Pool");
        shadowOf(editor).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(editor::isFinishing, 10000));
        // The editor's result, carrying the new poll, is handed to the composer, which then lists
        // the poll by its question.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        Screens.idle();
        assertTrue(Screens.texts(compose).toString(), Screens.texts(compose).contains("Poll: Lake or pool?"));

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        VKApiPoll poll = shadowOf(editor).getResultIntent().getParcelableExtra("EXTRA_RESULT_POLL");
        // A poll attachment is named "poll", then the owner, "_" and the poll id: for example
        // poll1_5 for poll 5 of user 1.
        assertEquals("poll1_" + poll.id, stored(1, "Where do we swim on Sunday?").getJSONArray("attachments").getString(0));
        assertEquals("Lake or pool?", server.poll(1, poll.id).getString("question"));

        shadowOf(profile[0]).receiveResult(composer, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], "Lake or pool?") != null, 10000));
        WallTest.row(profile[0], "Where do we swim on Sunday?").findViewById(R.id.text).performClick();
        PostDetailsActivity page = follow(profile[0], PostDetailsActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(page, "Lake or pool?") != null, 10000));
        // Tapping an answer on the post's page votes. One vote of one is 100%, and user 1 becomes
        // answer 0's only voter.
        clickable(page, "Lake").performClick();
        waitForText(page, "Lake: 1 (100%) \u2713");
        assertEquals("[1]", server.poll(1, poll.id).getJSONArray("answers").getJSONObject(0).getJSONArray("voters").toString());
        // Tapping the voted row here brings back the plain answers and empties answer 0's voters.
        clickable(page, "Lake: 1 (100%) \u2713").performClick();
        waitForText(page, "Pool");
        assertEquals("[]", server.poll(1, poll.id).getJSONArray("answers").getJSONObject(0).getJSONArray("voters").toString());
    }

    @Test
    public void aPhotoFromTheGalleryAPickedFileAndAVideoAreUploadedWithThePost() throws Exception {
        ProfileActivity[] profile = new ProfileActivity[1];
        NewPostActivity compose = composeOnOwnWall(profile);
        // the started screens that answer, in order: the composer, the gallery, the file picker
        Intent composer = shadowOf(compose).getNextStartedActivityForResult().intent;
        input(compose).setText("Our trip");
        // Position 0 of the photo button's list starts the gallery for a result.
        compose.findViewById(R.id.btn_photo).performClick();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        java.io.File image = new java.io.File(context.getCacheDir(), "trail.png");
        // A real 640 by 480 PNG is written to the cache so its width can be checked after the
        // upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        Intent picked = new Intent();
        // The gallery's answer carries the image as clip data with one raw URI.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(image)));
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, picked);
        ViewGroup attached = compose.findViewById(R.id.attachments_layout);
        // The picked photo becomes the one child of the attachments layout.
        assertTrue(Screens.waitUntil(() -> attached.getChildCount() == 1, 10000));

        // Position 0 starts the file picker, and its answer carries the file's URI as the intent
        // data.
        moreAttachments(compose, 0);
        java.io.File file = new java.io.File(context.getCacheDir(), "route.txt");
        java.nio.file.Files.write(file.toPath(), "north along the river".getBytes());
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Screens.idle();
        assertTrue(Screens.texts(compose).contains(context.getString(R.string.label_doc_format, "route.txt")));
        // Position 4 starts the video picker; the file handed back holds 2048 zero bytes.
        moreAttachments(compose, 4);
        java.io.File clip = new java.io.File(context.getCacheDir(), "rapids.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[2048]);
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        Screens.idle();
        assertTrue(Screens.texts(compose).contains(context.getString(R.string.label_video_format, "rapids.mp4")));

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        JSONArray attachments = stored(1, "Our trip").getJSONArray("attachments");
        String photo = attachments.getString(0);
        // "photo1_" is seven characters, so substring(7) is the photo id: "photo1_12" gives 12.
        assertTrue(photo, photo.startsWith("photo1_"));
        // The uploaded photo is stored in album -7 with the width of the written image.
        assertEquals(-7, server.photo(1, Integer.parseInt(photo.substring(7))).getInt("album_id"));
        assertEquals(640, server.photo(1, Integer.parseInt(photo.substring(7))).getInt("width"));
        // The attachments are stored in the order they were added: photo, document, video.
        assertTrue(attachments.getString(1), attachments.getString(1).matches("doc1_\\d+"));
        assertTrue(attachments.getString(2), attachments.getString(2).matches("video1_\\d+"));
        shadowOf(profile[0]).receiveResult(composer, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], "Our trip") != null, 10000));
        // The wall row shows one image and the document's label.
        assertEquals(1, ((ViewGroup) WallTest.row(profile[0], "Our trip").findViewById(R.id.images)).getChildCount());
        assertTrue(Screens.texts(profile[0]).contains(context.getString(R.string.label_doc_format, "route.txt")));
    }

    @Test
    public void aSentMessageIsEditedFromTheChat() throws Exception {
        Activity messages = openFromDrawer("Messages", com.welvevik.vkfree.ui.MessagesActivity.class);
        assertTrue(Screens.waitUntil(() -> MessagesTest.row(messages, "Boris Lind") != null, 30000));
        Activity chat = ChatTest.openChat(messages, "Boris Lind");
        EditText text = chat.findViewById(R.id.buttons).findViewById(R.id.text);
        text.setText("I'll be there at ten");
        Screens.idle();
        chat.findViewById(R.id.btn_post).performClick();
        assertTrue(Screens.waitUntil(() -> MessagesTest.row(chat, "I'll be there at ten") != null, 30000));
        // the row stands for a placeholder until the server's copy (5006) takes its place
        Object fragment = ((androidx.fragment.app.FragmentActivity) chat).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.ui.fragment.MessagesFragment).findFirst().get();
        // Reads the chat fragment's messagesAdapter field by reflection and waits until the
        // adapter holds message 5006; only then is the row tapped for editing.
        assertTrue(Screens.waitUntil(() -> ((app.newsfeed.ThreadItemsAdapter) org.robolectric.util.ReflectionHelpers
                .getField(fragment, "messagesAdapter")).getMessage(5006) != null, 30000));

        MessagesTest.row(chat, "I'll be there at ten").performClick();
        Screens.idle();
        // The row's menu offers Edit, which opens the message in the post editor.
        MessagesTest.choose(chat, "Edit");
        NewPostActivity edit = follow(chat, NewPostActivity.class);
        assertEquals("I'll be there at ten", input(edit).getText().toString());
        saveEdit(chat, edit, "I'll be there at eleven");
        // The edit is stored on message 5006 itself.
        assertEquals("I'll be there at eleven", server.message(5006).getString("text"));
        assertTrue(Screens.waitUntil(() -> MessagesTest.row(chat, "I'll be there at eleven") != null, 30000));
    }
}
