package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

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
        profile[0] = openFromDrawer("My profile", ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], WallTest.LATEST) != null, 10000));
        profile[0].findViewById(R.id.fabbutton).performClick();
        return follow(profile[0], NewPostActivity.class);
    }

    /** The composer's text field (the toolbar's title is a "text" too). */
    static EditText input(Activity compose) {
        return compose.findViewById(R.id.fragment).findViewById(R.id.text);
    }

    /** Picks the item of the composer's "more attachments" list. */
    static void moreAttachments(NewPostActivity compose, int index) {
        compose.findViewById(R.id.btn_doc).performClick();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Screens.idle();
    }

    /** The stored post of the owner with the text, or null. */
    JSONObject stored(int ownerId, String text) {
        for (int id = 1; id < 100; id++) {
            JSONObject post = server.post(ownerId, id);
            if (post != null && text.equals(post.optString("text"))) {
                return post;
            }
        }
        return null;
    }

    /** Sets the composer's publish date: days after the date the timer offers, at the hour and minute. */
    static Calendar setTimer(NewPostActivity compose, int days, int hour, int minute) {
        compose.findViewById(R.id.btn_timer).performClick();
        Screens.idle();
        Calendar date = Calendar.getInstance();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View view : Screens.views(dialog)) {
            if (view instanceof DatePicker) {
                DatePicker picker = (DatePicker) view;
                date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), hour, minute, 0);
                date.add(Calendar.DAY_OF_MONTH, days);
                picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            } else if (view instanceof TimePicker) {
                ((TimePicker) view).setHour(hour);
                ((TimePicker) view).setMinute(minute);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return date;
    }

    @Test
    public void aPostWithALinkFromTheProfileAppearsOnTheWall() throws Exception {
        ProfileActivity[] profile = new ProfileActivity[1];
        NewPostActivity compose = composeOnOwnWall(profile);
        input(compose).setText("Ice on the lake");
        moreAttachments(compose, 3);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit)).setText("https://example.com/ice");
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        Screens.idle();
        assertTrue(Screens.texts(compose).contains("Link: https://example.com/ice"));

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        JSONObject post = stored(1, "Ice on the lake");
        assertEquals(post.getInt("id"), shadowOf(compose).getResultIntent().getIntExtra("id", 0));
        assertEquals("https://example.com/ice", post.getJSONArray("attachments").getString(0));

        shadowOf(profile[0]).receiveResult(shadowOf(profile[0]).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertTrue(Screens.waitUntil(() -> WallTest.row(profile[0], "Ice on the lake") != null, 10000));
    }

    @Test
    public void theMainScreensPostIsPostponedAndForFriendsOnly() throws Exception {
        main.findViewById(R.id.fabbutton).performClick();
        NewPostActivity compose = follow(main, NewPostActivity.class);
        assertTrue(shadowOf(compose).clickMenuItem(R.id.new_post_friends_only));
        input(compose).setText("Tickets for the concert");

        Calendar tomorrow = setTimer(compose, 1, 9, 30);
        assertTrue(compose.findViewById(R.id.publish_timer).isShown());

        compose.findViewById(R.id.btn_done).performClick();
        assertTrue(Screens.waitUntil(compose::isFinishing, 10000));
        JSONObject post = stored(1, "Tickets for the concert");
        assertEquals("postpone", post.getString("post_type"));
        assertEquals(1, post.getInt("friends_only"));
        assertEquals(tomorrow.getTimeInMillis() / 1000, post.getLong("date"));
    }

    @Test
    public void anEmptyPostIsNotSentAndAPastPublishDateIsExplained() throws Exception {
        NewPostActivity compose = composeOnOwnWall(new ProfileActivity[1]);
        compose.findViewById(R.id.btn_done).performClick();
        Screens.idle();
        assertFalse(compose.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        input(compose).setText("Back in time");
        setTimer(compose, 0, 0, 0);
        compose.findViewById(R.id.btn_done).performClick();
        Intent error = Screens.waitFor(compose, ErrorActivity.class.getName(), 10000);
        assertEquals(context.getString(R.string.label_vk_error_100_publish_date), error.getStringExtra("arg.EXTRA_MESSAGE"));
        assertFalse(compose.isFinishing());
        assertTrue(stored(1, "Back in time") == null);
    }
}
