/*
 * Drives the signed-in user's own profile editor and avatar change through Robolectric. openEditor
 * opens "My profile" from the drawer, waits for its edit item and follows it to the editor until
 * the first name has loaded; save waits for the done item to be enabled and clicks it. Child
 * screens started from the editor or profile (friends list, place picker, crop) are launched from
 * their intents, or answered through receiveResult. Each result is then checked in server.user(1).
 * In the name test order matters: the pending name request made first is what the reopened editor
 * shows and deletes.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvevik.reader.R;
import com.welvevik.vkfree.crop.CropActivity;
import com.welvevik.vkfree.ui.EditProfileActivity;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.SelectPlaceActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The own profile's editor and photo, from the profile's menu: fields saved, the name change under review and its cancel, a new photo. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends SignedInTest {

    /**
     * Returns only once the editor shows "Anna" as the first name, so callers can change the
     * fields at once.
     */
    private EditProfileActivity openEditor() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        waitForText(profile, "Anna Berg");
        assertTrue(Screens.waitUntil(() -> Shadows.shadowOf(profile).getOptionsMenu() != null
                && Shadows.shadowOf(profile).getOptionsMenu().findItem(R.id.menu_edit_profile).isVisible(), 10000));
        assertTrue(Shadows.shadowOf(profile).clickMenuItem(R.id.menu_edit_profile));
        EditProfileActivity editor = follow(profile, EditProfileActivity.class);
        EditText firstName = editor.findViewById(R.id.edit_firstname);
        assertTrue(Screens.waitUntil(() -> "Anna".equals(firstName.getText().toString()), 10000));
        return editor;
    }

    private static void save(Activity editor) throws InterruptedException {
        // Done is polled until enabled; clickMenuItem's true result shows the click was handled.
        assertTrue(Screens.waitUntil(() -> Shadows.shadowOf(editor).getOptionsMenu() != null
                && Shadows.shadowOf(editor).getOptionsMenu().findItem(R.id.id_done).isEnabled(), 10000));
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.id_done));
    }

    @Test
    public void theBirthdayHomeTownAndMarriedPartnerAreSavedAndTheProfileShowsThem() throws Exception {
        EditProfileActivity editor = openEditor();
        waitForText(editor, "Bergen");

        editor.findViewById(R.id.birthday).performClick();
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 10000));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 6 is July, and it is stored as bdate "20.07.1995".
        picker.updateDate(1995, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        ((Spinner) editor.findViewById(R.id.spinner_relationship)).setSelection(4); // married
        // The spinner's selection is applied through the main looper, so it is idled before the
        // partner row's visibility is checked.
        Screens.idle();
        assertTrue(editor.findViewById(R.id.relationship_partner).isShown());
        editor.findViewById(R.id.relationship_partner).performClick();
        // The partner row starts FriendsActivity for a result. The test launches it, picks Boris,
        // then passes the picker's result intent back through receiveResult.
        Intent pick = Screens.waitFor(editor, FriendsActivity.class.getName(), 10000);
        FriendsActivity friends = Screens.launch(pick);
        waitForText(friends, "Boris Lind");
        assertFalse(Screens.texts(friends).contains("Clara Holm")); // a husband is picked among the men
        clickable(friends, "Boris Lind").performClick();
        // Picking a friend finishes the picker straight away, so its result intent can be read.
        assertTrue(friends.isFinishing());
        Shadows.shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(friends).getResultIntent());
        waitForText(editor, "Boris Lind");
        ((EditText) editor.findViewById(R.id.edit_hometown)).setText("Tromso");
        save(editor);

        assertTrue(Screens.waitUntil(editor::isFinishing, 10000));
        JSONObject anna = server.user(1);
        // Relation 4 matches spinner position 4, and the partner is user 2. The last name stays
        // "Berg" because it was not edited.
        assertEquals(4, anna.getInt("relation"));
        assertEquals(2, anna.getJSONObject("relation_partner").getInt("id"));
        assertEquals("20.07.1995", anna.getString("bdate"));
        assertEquals("Tromso", anna.getString("home_town"));
        assertEquals("Berg", anna.getString("last_name"));

        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        waitForText(profile, "Anna Berg");
        // The info tab of the reopened profile must show the partner's name.
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        waitForText(profile, "Boris Lind");
    }

    @Test
    public void aNewCountryDropsTheCityUntilOneOfItsCitiesIsPicked() throws Exception {
        EditProfileActivity editor = openEditor();
        waitForText(editor, "Bergen");
        editor.findViewById(R.id.country).performClick();
        Intent countries = Screens.waitFor(editor, SelectPlaceActivity.class.getName(), 10000);
        // The country picker is started with extra.TYPE 2. The city picker later receives the
        // chosen country id 2 in extra.COUNTRY_ID.
        assertEquals(2, countries.getIntExtra("extra.TYPE", 0));
        // the place picker (its own test picks in it) hands back the place chosen
        Shadows.shadowOf(editor).receiveResult(countries, Activity.RESULT_OK,
                new Intent().putExtra("extra.id", 2).putExtra("extra.title", "Sweden"));
        waitForText(editor, "Sweden");
        // A new country clears the old city "Bergen" from the form until a city of the new country
        // is chosen.
        assertFalse(Screens.texts(editor).contains("Bergen"));
        editor.findViewById(R.id.city).performClick();
        Intent cities = Screens.waitFor(editor, SelectPlaceActivity.class.getName(), 10000);
        assertEquals(2, cities.getIntExtra("extra.COUNTRY_ID", 0));
        Shadows.shadowOf(editor).receiveResult(cities, Activity.RESULT_OK,
                new Intent().putExtra("extra.id", 21).putExtra("extra.title", "Stockholm"));
        waitForText(editor, "Stockholm");
        save(editor);
        assertTrue(Screens.waitUntil(editor::isFinishing, 10000));
        assertEquals(2, server.user(1).getJSONObject("country").getInt("id"));
        assertEquals("Stockholm", server.user(1).getJSONObject("city").getString("title"));
    }

    @Test
    public void aNewNameWaitsForReviewAndIsCancelledAndAMaidenNameWithDigitsIsRefused() throws Exception {
        EditProfileActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.edit_lastname)).setText("Nord");
        save(editor);
        Intent info = Screens.waitFor(editor, ErrorActivity.class.getName(), 10000);
        assertNotNull(info);
        // The info screen's message equals the lang field stored in the name request, so the
        // screen shows what the server returned.
        assertEquals(server.user(1).getJSONObject("name_request").getString("lang"), info.getStringExtra("arg.EXTRA_MESSAGE"));
        assertEquals("Nord", server.user(1).getJSONObject("name_request").getString("last_name"));
        // While the request is pending, the stored last name stays "Berg" and the editor stays
        // open.
        assertEquals("Berg", server.user(1).getString("last_name"));
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.edit_maidenname)).setText("Berg2");
        save(editor);
        Intent error = Screens.waitFor(editor, ErrorActivity.class.getName(), 10000);
        // The error message is also the assertion's failure text. The stored maiden name stays
        // empty.
        assertTrue(error.getStringExtra("arg.EXTRA_MESSAGE"), error.getStringExtra("arg.EXTRA_MESSAGE").contains("maiden_name"));
        assertEquals("", server.user(1).getString("maiden_name"));

        // The reopened editor shows the pending name "Anna Nord", and its delete button cancels
        // the request on the server and hides the notice.
        EditProfileActivity again = openEditor();
        waitForText(again, "Anna Nord");
        again.findViewById(R.id.delete).performClick();
        assertTrue(Screens.waitUntil(() -> !server.user(1).has("name_request"), 10000));
        assertTrue(Screens.waitUntil(() -> !again.findViewById(R.id.name_request).isShown(), 10000));
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedSquareAndBecomesTheProfilePhoto() throws Exception {
        ProfileActivity profile = openFromDrawer("My profile", ProfileActivity.class);
        waitForText(profile, "Anna Berg");
        assertTrue(Screens.waitUntil(() -> Shadows.shadowOf(profile).getOptionsMenu() != null
                && Shadows.shadowOf(profile).getOptionsMenu().findItem(R.id.menu_change_avatar).isVisible(), 10000));
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_change_avatar);
        Screens.idle();
        MessagesTest.choose(profile, profile.getString(R.string.photo_source_gallery));
        Intent pick = null;
        // Drains every intent started for a result and keeps the last ACTION_GET_CONTENT one.
        // Other started intents are skipped.
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(profile).getNextStartedActivityForResult()) != null; ) {
            pick = Intent.ACTION_GET_CONTENT.equals(next.intent.getAction()) ? next.intent : pick;
        }
        assertNotNull(pick);
        File picture = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 80 by 60 bitmap is not square, so the cropper must make it square.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent cropping = Screens.waitFor(profile, CropActivity.class.getName(), 10000);
        // Equal aspectX and aspectY ask for a 1:1 crop. The defaults 0 and 1 differ, so missing
        // extras fail the check.
        assertEquals(cropping.getIntExtra("aspectX", 0), cropping.getIntExtra("aspectY", 1));
        CropActivity crop = Screens.launch(cropping);
        assertTrue(Screens.waitUntil(() -> crop.findViewById(R.id.crop_done).isEnabled(), 10000));
        crop.findViewById(R.id.crop_done).performClick();
        assertTrue(crop.isFinishing());
        Uri cropped = Shadows.shadowOf(crop).getResultIntent().getData();
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // The cropped file decodes to equal width and height.
        assertEquals(square.getWidth(), square.getHeight());
        Shadows.shadowOf(profile).receiveResult(cropping, Activity.RESULT_OK, Shadows.shadowOf(crop).getResultIntent());

        // The new avatar string starts with "owner1_", carrying the signed-in user's id 1.
        assertTrue(Screens.waitUntil(() -> server.user(1).optString("avatar").startsWith("owner1_"), 10000));
    }
}
