/*
 * Drives a community's management through Robolectric while the signed-in user is one of its
 * admins, given by server.addAdmin before any screen loads. openPage launches the community's page
 * and waits for its title and the visible edit item; openSection clicks that item, follows to the
 * management screen and taps a section row; save clicks the done item. Tests fill in forms, save,
 * then read the stored community JSON from server, checking what was sent and also what was left
 * out. Other tests cover a refused name, event date and time pickers, service dialogs, recreating
 * the screen, and the members, links and banned-users lists.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.CommunitiesActivity;
import com.welvevik.vkfree.ui.EditCommunityActivity;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import api.IntentFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A community's management (EditCommunityActivity), from its page's menu, as one of its admins. */
@RunWith(RobolectricTestRunner.class)
public class EditCommunityTest extends SignedInTest {

    /** The community's page, once loaded, whose menu offers its management to an admin. */
    private ProfileActivity openPage(int communityId, String name) throws Exception {
        // The page is opened for the community's id negated, so community 10 is opened with -10.
        ProfileActivity page = Screens.launch(IntentFactory.profileIntent(-communityId));
        TextView title = page.findViewById(R.id.header_title);
        // It returns only when the header shows the name and the edit item is visible, so callers
        // can click that item straight away.
        assertTrue(Screens.waitUntil(() -> name.equals(title.getText().toString())
                && shadowOf(page).getOptionsMenu().findItem(R.id.menu_edit_profile).isVisible(), 10000));
        return page;
    }

    /** The page's management, and in it the section of the row tapped; waits for its form. */
    private EditCommunityActivity openSection(ProfileActivity page, int row) throws Exception {
        shadowOf(page).clickMenuItem(R.id.menu_edit_profile);
        EditCommunityActivity management = follow(page, EditCommunityActivity.class);
        // The section row is tapped by its view id. Forms fill in asynchronously, so callers still
        // poll for their fields.
        management.findViewById(row).performClick();
        Screens.idle();
        return management;
    }

    /**
     * Clicks done and lets pending work run. The save reaches the server asynchronously, so
     * callers poll the stored community afterwards.
     */
    private static void save(EditCommunityActivity management) throws InterruptedException {
        shadowOf(management).clickMenuItem(R.id.id_done);
        Screens.idle();
    }

    @Test
    public void anAdminRenamesTheClubFromItsPageAndSetsItsSubjectWebsiteAndAccess() throws Exception {
        server.addAdmin(10, 1);
        CommunitiesActivity communities = openFromDrawer("Communities", CommunitiesActivity.class);
        // Reaches the page through the Communities list instead of openPage, so that route to the
        // edit item is covered too.
        assertTrue(Screens.waitUntil(() -> clickable(communities, "Lake Club") != null, 10000));
        clickable(communities, "Lake Club").performClick();
        ProfileActivity page = follow(communities, ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> shadowOf(page).getOptionsMenu().findItem(R.id.menu_edit_profile).isVisible(), 10000));
        EditCommunityActivity management = openSection(page, R.id.item_information);

        EditText name = management.findViewById(R.id.edit_community_title);
        assertTrue(Screens.waitUntil(() -> "Lake Club".equals(name.getText().toString()), 10000));
        Spinner subject = management.findViewById(R.id.edit_community_subject);
        // the stored subject is chosen; "Not specified" is offered first
        assertEquals("Travel", subject.getSelectedItem().toString());
        assertEquals("Not specified", subject.getItemAtPosition(0).toString());
        // The date container is gone for this community, unlike the event's start and end pickers
        // in the event test.
        assertEquals(View.GONE, management.findViewById(R.id.event_date_container).getVisibility());

        name.setText("Lake Sailing Club");
        ((EditText) management.findViewById(R.id.edit_community_website)).setText("https://sail.example.org");
        // Index 1 in both spinners: index 0 of the subject is "Not specified", so index 1 is saved
        // as subject 1, and access index 1 is saved as is_closed 1.
        subject.setSelection(1);
        ((Spinner) management.findViewById(R.id.edit_community_access)).setSelection(1);
        save(management);
        // Polls on the name alone, then reads the other saved fields from the same stored
        // community.
        assertTrue(Screens.waitUntil(() -> "Lake Sailing Club".equals(server.community(10).optString("name")), 10000));
        JSONObject club = server.community(10);
        assertEquals("https://sail.example.org", club.getString("site"));
        assertEquals(1, club.getInt("is_closed"));
        assertEquals(1, club.getJSONObject("settings").getInt("subject"));
        // unchanged fields are not sent
        assertEquals("Swimming, boats and evenings by the lake", club.getString("description"));
        // saved, the screen returns to the sections
        assertTrue(Screens.waitUntil(() -> management.findViewById(R.id.item_information) != null
                && management.findViewById(R.id.item_information).isShown(), 10000));
    }

    /**
     * A name of a single space is refused. The error screen starts, the stored name stays "Lake
     * Club", and the form is still shown.
     */
    @Test
    public void aNameTheServerRefusesKeepsTheFormAndTheStoredName() throws Exception {
        server.addAdmin(10, 1);
        EditCommunityActivity management = openSection(openPage(10, "Lake Club"), R.id.item_information);
        EditText name = management.findViewById(R.id.edit_community_title);
        assertTrue(Screens.waitUntil(() -> "Lake Club".equals(name.getText().toString()), 10000));
        name.setText(" ");
        save(management);
        assertNotNull(Screens.waitFor(management, ErrorActivity.class.getName(), 10000));
        assertEquals("Lake Club", server.community(10).getString("name"));
        assertTrue(name.isShown());
    }

    @Test
    public void anEventsEndIsPickedAsADateAndATime() throws Exception {
        server.addAdmin(12, 1);
        EditCommunityActivity management = openSection(openPage(12, "Lake Regatta"), R.id.item_information);
        View end = management.findViewById(R.id.event_end_time_picker);
        // the start is shown, the end not set yet
        assertTrue(Screens.waitUntil(() -> management.findViewById(R.id.event_start_time_picker)
                .findViewById(R.id.date_btn).isShown(), 10000));
        // The end has no date yet, so its date button is hidden and its no-date button is tapped
        // to pick one.
        assertFalse(end.findViewById(R.id.date_btn).isShown());

        end.findViewById(R.id.no_date_and_time_btn).performClick();
        Screens.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Next year keeps the picked day in the future, whatever the date of the run.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        date.updateDate(year, Calendar.JULY, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        end.findViewById(R.id.time_btn).performClick();
        Screens.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        save(management);
        assertTrue(Screens.waitUntil(() -> server.community(12).optLong("finish_date") != 0, 10000));
        Calendar finish = Calendar.getInstance();
        // finish_date is stored in seconds, so it is multiplied by 1000 for Calendar. Its fields
        // are read in the default time zone, the same one the pickers used.
        finish.setTimeInMillis(server.community(12).getLong("finish_date") * 1000);
        assertEquals(year, finish.get(Calendar.YEAR));
        assertEquals(Calendar.JULY, finish.get(Calendar.MONTH));
        assertEquals(5, finish.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, finish.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, finish.get(Calendar.MINUTE));
        // The start is compared to a fixed stored value, so setting the end must leave the start
        // as it was.
        assertEquals(1751360400, server.community(12).getLong("start_date"));
    }

    @Test
    public void aPagesCategoryAndSubcategoryAreSaved() throws Exception {
        server.addAdmin(11, 1);
        EditCommunityActivity management = openSection(openPage(11, "Morning Run"), R.id.item_information);
        Spinner category = management.findViewById(R.id.edit_community_subject);
        Spinner subcategory = management.findViewById(R.id.edit_community_subsubject);
        // The subcategory spinner is filled after the category. String.valueOf turns an empty
        // selection into "null" instead of throwing while the poll runs.
        assertTrue(Screens.waitUntil(() -> "Running".equals(String.valueOf(subcategory.getSelectedItem())), 10000));
        assertEquals("Sport", category.getSelectedItem().toString());
        // The access holder is not shown for this page, unlike the group's access spinner.
        assertFalse(management.findViewById(R.id.edit_community_access_holder).isShown());

        // Position 1 of the subcategory is saved as public_subcategory 2, and the category "Sport"
        // stays public_category 1.
        subcategory.setSelection(1);
        save(management);
        assertTrue(Screens.waitUntil(() -> server.community(11).optJSONObject("settings").optInt("public_subcategory") == 2, 10000));
        assertEquals(1, server.community(11).getJSONObject("settings").getInt("public_category"));
    }

    @Test
    public void aPagesSavedSubcategoryIsShownWhenItsInfoOpensAgain() throws Exception {
        server.addAdmin(11, 1);
        EditCommunityActivity management = openSection(openPage(11, "Morning Run"), R.id.item_information);
        Spinner subcategory = management.findViewById(R.id.edit_community_subsubject);
        assertTrue(Screens.waitUntil(() -> "Running".equals(String.valueOf(subcategory.getSelectedItem())), 10000));
        subcategory.setSelection(1);
        save(management);
        // After a save the screen goes back to its section rows, so the information row can be
        // tapped again.
        assertTrue(Screens.waitUntil(() -> management.findViewById(R.id.item_information) != null
                && management.findViewById(R.id.item_information).isShown(), 10000));

        management.findViewById(R.id.item_information).performClick();
        Screens.idle();
        Spinner reopened = management.findViewById(R.id.edit_community_subsubject);
        // The reopened form must select the saved subcategory, the "Swimming" at position 1, not
        // the earlier "Running".
        assertTrue(Screens.waitUntil(() -> "Swimming".equals(String.valueOf(reopened.getSelectedItem())), 10000));
    }

    @Test
    public void aPagesServicesArePickedFromTheirDialogsAndSaved() throws Exception {
        server.addAdmin(11, 1);
        EditCommunityActivity management = openSection(openPage(11, "Morning Run"), R.id.item_services);
        View links = management.findViewById(R.id.edit_community_links);
        TextView value = links.findViewById(R.id.value);
        assertTrue(Screens.waitUntil(() -> "Off".equals(value.getText().toString()), 10000));
        links.performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.findViewById(R.id.list);
        // the page's levels: off or on
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the row for position 1 ("On") and clicks it. The dialog's confirm button
        // then applies the choice to the row's value.
        list.getAdapter().getView(1, null, list).performClick();
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        Screens.idle();
        assertEquals("On", value.getText().toString());

        save(management);
        // The save is polled until links is 1.
        assertTrue(Screens.waitUntil(() -> server.community(11).optJSONObject("settings").optInt("links") == 1, 10000));
        // nothing else changed, nothing else is sent
        assertFalse(server.community(11).getJSONObject("settings").has("wall"));
    }

    @Test
    public void aGroupsServicesOfferItsLevelsWithoutThePageOnlyOnes() throws Exception {
        server.addAdmin(10, 1);
        EditCommunityActivity management = openSection(openPage(10, "Lake Club"), R.id.item_services);
        TextView documents = management.findViewById(R.id.edit_community_documents).findViewById(R.id.value);
        // The group's documents service shows "Limited", while the links row, shown for the page
        // in the test before, is not shown.
        assertTrue(Screens.waitUntil(() -> "Limited".equals(documents.getText().toString()), 10000));
        assertFalse(management.findViewById(R.id.edit_community_links).isShown());
    }

    @Test
    public void aGroupsServicesKeepTheirLevelsWhenTheScreenIsRecreated() throws Exception {
        server.addAdmin(10, 1);
        ProfileActivity page = openPage(10, "Lake Club");
        shadowOf(page).clickMenuItem(R.id.menu_edit_profile);
        // The activity is built from the intent the page started, through an ActivityController,
        // so that recreate can be called later. controller.get() is read again after recreate
        // because it then returns the new instance.
        org.robolectric.android.controller.ActivityController<EditCommunityActivity> controller = Robolectric.buildActivity(
                EditCommunityActivity.class, Screens.waitFor(page, EditCommunityActivity.class.getName(), 10000)).setup();
        controller.get().findViewById(R.id.item_services).performClick();
        Screens.idle();
        assertTrue(Screens.waitUntil(() -> "Limited".equals(((TextView) controller.get().findViewById(R.id.edit_community_documents)
                .findViewById(R.id.value)).getText().toString()), 10000));

        controller.recreate();
        Screens.idle();
        TextView documents = controller.get().findViewById(R.id.edit_community_documents).findViewById(R.id.value);
        // The level must still read "Limited" in the recreated screen's row.
        assertTrue(Screens.waitUntil(() -> "Limited".equals(documents.getText().toString()), 10000));
        save(controller.get());
        assertTrue(Screens.waitUntil(() -> controller.get().findViewById(R.id.item_services) != null
                && controller.get().findViewById(R.id.item_services).isShown(), 10000));
        // docs is still 2 on the server after saving, so recreation did not turn the shown level
        // into a different value.
        assertEquals(2, server.community(10).getJSONObject("settings").getInt("docs"));
    }

    @Test
    public void theManagementsMembersAndLinksSectionsListTheClubsAndBackReturnsToTheSections() throws Exception {
        server.addAdmin(10, 1);
        EditCommunityActivity management = openSection(openPage(10, "Lake Club"), R.id.item_members);
        // The members section lists "Boris Lind"; the check that follows also needs the "Members"
        // title and "Anna Berg".
        waitForText(management, "Boris Lind");
        assertTrue(Screens.texts(management).containsAll(java.util.Arrays.asList("Members", "Anna Berg")));
        management.onBackPressed();
        // Back from a section returns to the sections, shown by the management title's string.
        waitForText(management, context.getString(R.string.title_community_management));
        management.findViewById(R.id.item_links).performClick();
        waitForText(management, "Boat rental");
    }

    @Test
    public void theManagementListsTheClubsBannedUsersAndOneOpensWithTheClubsBan() throws Exception {
        server.addAdmin(10, 1);
        ProfileActivity page = openPage(10, "Lake Club");
        // Bans user 3 from community 10 with a synchronous groups.ban request, so the banned list
        // already has Clara when the section opens.
        VKParameters ban = new VKParameters();
        ban.put("group_id", 10);
        ban.put("owner_id", 3);
        new VKRequest("groups.ban", ban).executeSync();
        EditCommunityActivity management = openSection(page, R.id.item_black_list);
        waitForText(management, "Clara Holm");
        clickable(management, "Clara Holm").performClick();
        // Clicking the banned user starts that user's profile; the intent is only read, not
        // launched.
        Intent profile = Screens.waitFor(management, ProfileActivity.class.getName(), 10000);
        assertNotNull(profile);
        // the profile offers the club's ban (and its lifting) to its admin
        assertEquals(10, profile.getIntExtra("extra.admin_group_id", 0));
    }
}
