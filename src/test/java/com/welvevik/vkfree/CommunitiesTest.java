/*
 * Exercises the community screens from a signed-in main screen. It covers the drawer's list, a
 * page's info and links, joining and leaving, suggested posts, topics and their comments, members
 * and bans, reposting to a managed community, and the market. Private helpers chain the
 * navigation: openCommunities feeds openCommunityPage, and openTopics feeds openTopic. Each helper
 * waits for a known text before returning, so callers start from a loaded screen. Screens are
 * reached by clicking, capturing the started Intent with Screens.waitFor or follow, and launching
 * it by hand. Tests change server state first (addAdmin, requireCaptcha, api calls), so those
 * calls must come before the screen that depends on them loads.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiUser;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.BanInGroupActivity;
import com.welvevik.vkfree.ui.CommunitiesActivity;
import com.welvevik.vkfree.ui.EditTopicActivity;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.LinksActivity;
import com.welvevik.vkfree.ui.NewsSearchActivity;
import com.welvevik.vkfree.ui.MarketsActivity;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.SubscribersActivity;
import com.welvevik.vkfree.storage.manager.PhotoStorage;
import com.welvevik.vkfree.ui.TopicDetailsActivity;
import com.welvevik.vkfree.ui.CommunitiesSelectionActivity;
import com.welvevik.vkfree.ui.PostDetailsActivity;
import com.welvevik.vkfree.ui.TopicsActivity;

import api.IntentFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The communities of the signed-in user (drawer item 6), a community's page, its topics and market. */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest extends SignedInTest {


    /** Opens the drawer's Communities item and the screen it starts. */
    private CommunitiesActivity openCommunities() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation, but its item still has to be laid out, so it is
        // waited for before the click.
        assertTrue(Screens.waitUntil(() -> clickable(main, "Communities") != null, 10000));
        clickable(main, "Communities").performClick();
        // The click only records the Intent. The helper asserts it was sent and launches the
        // Communities screen itself.
        Intent intent = Screens.waitFor(main, CommunitiesActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** The confirm button of the warning dialog that shows, or null. */
    static View confirmButton(Activity activity) {
        // Returns the first view carrying either confirm id, so the helper works whichever of the
        // two confirm buttons the dialog's layout uses. It returns null while no dialog is up,
        // which lets callers poll it.
        for (View view : Screens.views(activity)) {
            if (view.getId() == R.id.dialog_custom_confirm || view.getId() == R.id.dialog_custom_confirm_stacked) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theDrawerOpensTheUsersCommunitiesAndOneIsLeft() throws Exception {
        // The list holds only communities the user belongs to: the club is shown, and the run's
        // page is not.
        CommunitiesActivity communities = openCommunities();
        assertTrue(Screens.waitUntil(() -> Screens.texts(communities).contains("Lake Club"), 10000));
        assertFalse(Screens.texts(communities).contains("Morning Run"));

        View row = clickable(communities, "Lake Club");
        // The row's action button leaves the club. The server then keeps only member 2, and the
        // adapter ends with zero items because the club was the only row.
        row.findViewById(R.id.community_action).performClick();
        assertTrue(Screens.waitUntil(() -> !Screens.texts(communities).contains("Lake Club"), 10000));
        JSONArray members = server.community(10).getJSONArray("members");
        assertEquals("[2]", members.toString());
        RecyclerView list = communities.findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Opens the page of the community the list's row shows. */
    private ProfileActivity openCommunityPage(String name) throws Exception {
        CommunitiesActivity communities = openCommunities();
        assertTrue(Screens.waitUntil(() -> clickable(communities, name) != null, 10000));
        clickable(communities, name).performClick();
        Intent intent = Screens.waitFor(communities, ProfileActivity.class.getName(), 10000);
        assertNotNull(intent);
        ProfileActivity page = Screens.launch(intent);
        TextView title = page.findViewById(R.id.header_title);
        // The header title is the sign the page has loaded; the helper returns only once it equals
        // the name that was tapped.
        assertTrue(Screens.waitUntil(() -> name.equals(title.getText().toString()), 10000));
        return page;
    }

    @Test
    public void aCommunitysPageShowsItsInfoContactsAndLinks() throws Exception {
        ProfileActivity page = openCommunityPage("Lake Club");
        // Once the description shows, the other info entries are checked all at once. Passing the
        // list's toString as the message makes a failure show what was on screen.
        page.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> Screens.texts(page).contains("Swimming, boats and evenings by the lake"), 10000));
        java.util.List<String> texts = Screens.texts(page);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("lakeclub",
                "https://lakeclub.example.org", "Boris Lind", "Boat keeper", "club@lakeclub.example.org")));

        // The links row opens LinksActivity, whose entries load from the server after launch.
        page.findViewById(R.id.profile_link_links).performClick();
        Intent intent = Screens.waitFor(page, LinksActivity.class.getName(), 10000);
        assertNotNull(intent);
        Activity links = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> Screens.texts(links).contains("Boat rental"), 10000));
        assertTrue(Screens.texts(links).contains("https://lakeclub.example.org/boats"));
    }

    @Test
    public void aCommunityIsJoinedFromItsPageAndLeftOnceConfirmed() throws Exception {
        // found through the news search: its post's avatar opens its page
        main.findViewById(R.id.search_icon).performClick();
        // follow starts the screen the click asked for and returns it as the given class.
        Activity search = follow(main, NewsSearchActivity.class);
        androidx.appcompat.widget.Toolbar toolbar = search.findViewById(R.id.toolbar_actionbar);
        // The search item is added to the toolbar menu only after the screen is set up, so the
        // test waits for it. The query is then set with submit true, which starts the search.
        assertTrue(Screens.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000));
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("kilometres", true);
        assertTrue(Screens.waitUntil(() -> WallTest.row(search, "Ten kilometres before breakfast") != null, 10000));
        // Tapping the post's avatar opens the author's page, which is community 11 here.
        WallTest.row(search, "Ten kilometres before breakfast").findViewById(R.id.avatar).performClick();
        ProfileActivity page = follow(search, ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> Screens.texts(page).contains("Ten kilometres before breakfast"), 10000));
        // the page at rest offers joining: the FAB sits in the header as its join button
        View fab = page.findViewById(R.id.fabbutton);
        // Clicking the FAB adds the user to community 11. The server appends user 1 after the
        // existing member 3, which gives the order the assertion checks.
        assertTrue(Screens.waitUntil(() -> fab.getVisibility() == View.VISIBLE, 10000));
        fab.performClick();
        assertTrue(Screens.waitUntil(() -> server.community(11).optJSONArray("members").toString().equals("[3,1]"), 10000));
        // Waiting for the topics tab lets the page settle after joining before its menu is used.
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.profile_header_tab_topics).getVisibility() == View.VISIBLE, 10000));

        // a page is left through its menu's unsubscribe, once the warning is confirmed
        shadowOf(page).clickMenuItem(R.id.menu_unsubscribe);
        // The unsubscribe item only raises the warning. Nothing is sent until confirm is pressed,
        // and then user 1 drops out of the members.
        assertTrue(Screens.waitUntil(() -> confirmButton(page) != null, 10000));
        confirmButton(page).performClick();
        assertTrue(Screens.waitUntil(() -> server.community(11).optJSONArray("members").toString().equals("[3]"), 10000));
    }

    @Test
    public void aPagesSuggestedPostsOpenFromItsWallsRowAndOneIsDeletedAnotherPublishedAsEdited() throws Exception {
        // Anna suggests two posts to the Morning Run page, joins it and is made one of its admins
        int deleted = api("wall.post", "owner_id=-11&message=Bring%20water").getJSONObject("response").getInt("post_id");
        int published = api("wall.post", "owner_id=-11&message=Hills%20on%20Sunday").getJSONObject("response").getInt("post_id");
        api("groups.join", "group_id=11");
        // Admin rights are granted on the server before the page is opened, so the page's first
        // load already shows the suggestions row.
        server.addAdmin(11, 1);

        ProfileActivity page = openCommunityPage("Morning Run");
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.wall_suggests) != null && page.findViewById(R.id.wall_suggests).isShown(), 10000));
        // The counter reads 2, one for each wall.post call above.
        assertEquals("Suggested: 2", ((TextView) page.findViewById(R.id.wall_suggests)).getText().toString());
        page.findViewById(R.id.wall_suggests).performClick();
        Activity suggested = follow(page, com.welvevik.vkfree.ui.WallPostsActivity.class);
        assertTrue(Screens.waitUntil(() -> WallTest.row(suggested, "Bring water") != null, 10000));

        // WallTest.menu picks an item from a row's overflow menu. Delete removes the post both
        // from the server and from the list.
        WallTest.menu(suggested, "Bring water", R.id.more_delete);
        assertTrue(Screens.waitUntil(() -> server.post(-11, deleted) == null && WallTest.row(suggested, "Bring water") == null, 10000));
        // Publish first opens the post editor, and saveEdit changes the text and saves it.
        // Afterwards the row leaves the suggested list, the server's post_type is post, and the
        // text is the edited one.
        WallTest.menu(suggested, "Hills on Sunday", R.id.more_publish);
        PostsTest.saveEdit(suggested, follow(suggested, com.welvevik.vkfree.ui.NewPostActivity.class), "Hills on Sunday at nine");
        assertTrue(Screens.waitUntil(() -> WallTest.row(suggested, "Hills on Sunday") == null, 10000));
        assertEquals("post", server.post(-11, published).optString("post_type"));
        assertEquals("Hills on Sunday at nine", server.post(-11, published).optString("text"));
    }

    /** The Lake Club's topics, opened from its page's info tab. */
    private TopicsActivity openTopics() throws Exception {
        // Opens the page directly by Intent with id -10, which addresses community 10. The wall
        // post's text shows the page has loaded before the info tab is used.
        ProfileActivity page = Screens.launch(IntentFactory.profileIntent(-10));
        assertTrue(Screens.waitUntil(() -> Screens.texts(page).contains("Sunrise at the jetty this morning #lake"), 10000));
        page.findViewById(R.id.profile_header_tab_info).performClick();
        // The topics link must be both found and shown, because it lays out only after the info
        // tab opens.
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.profile_link_topics) != null
                && page.findViewById(R.id.profile_link_topics).isShown(), 10000));
        page.findViewById(R.id.profile_link_topics).performClick();
        TopicsActivity topics = follow(page, TopicsActivity.class);
        assertTrue(Screens.waitUntil(() -> clickable(topics, "Boat schedule") != null, 10000));
        return topics;
    }

    @Test
    public void aCommunitysTopicsOpenAndANewOneIsStarted() throws Exception {
        TopicsActivity topics = openTopics();

        clickable(topics, "Boat schedule").performClick();
        Intent open = Screens.waitFor(topics, "com.welvevik.vkfree.ui.TopicDetailsActivity", 10000);
        assertNotNull(open);
        // The tapped topic is passed in the extra.TOPIC Parcelable. Its owner_id is the positive
        // group id 10, while the market item later carries -10.
        VKApiTopic topic = open.getParcelableExtra("extra.TOPIC");
        assertEquals(1, topic.id);
        assertEquals(10, topic.owner_id);

        topics.findViewById(R.id.fabbutton).performClick();
        Intent form = Screens.waitFor(topics, EditTopicActivity.class.getName(), 10000);
        assertNotNull(form);
        Activity edit = Screens.launch(form);
        // a topic needs a title
        shadowOf(edit).clickMenuItem(R.id.id_done);
        // An empty title is refused with a toast showing the title hint, and the form stays open.
        assertEquals(edit.getString(R.string.label_topic_name_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.topic_title)).setText("Winter storage");
        shadowOf(edit).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(edit::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The new topic is appended after the existing one, so it sits at index 1 of the server's
        // topics.
        assertEquals("Winter storage", server.community(10).getJSONArray("topics").getJSONObject(1).getString("title"));
    }

    /** The captcha dialog the screen shows for a refused request, once it is laid out. */
    private static app.dialog.CaptchaDialog captchaDialog(EditTopicActivity edit) throws Exception {
        // The fragment is found by its tag once it is added. Idling lets its dialog be created, so
        // getDialog() is not null for the caller.
        assertTrue(Screens.waitUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("captcha_dialog") != null, 10000));
        Screens.idle();
        return (app.dialog.CaptchaDialog) edit.getSupportFragmentManager().findFragmentByTag("captcha_dialog");
    }

    @Test
    public void aTopicRenameThatFailedIsSentAgain() throws Exception {
        TopicsActivity topics = openTopics();
        clickable(topics, "Boat schedule").performClick();
        Intent open = Screens.waitFor(topics, "com.welvevik.vkfree.ui.TopicDetailsActivity", 10000);
        // The server demands a captcha for board.editTopic before the edit screen starts, so the
        // first done runs into it.
        server.requireCaptcha("board.editTopic");
        // The edit screen is launched with the topic taken from the details Intent, without going
        // through the details screen.
        EditTopicActivity edit = Screens.launch(IntentFactory.editTopicIntent(open.getParcelableExtra("extra.TOPIC")));
        ((EditText) edit.findViewById(R.id.topic_title)).setText("Boat times");
        shadowOf(edit).clickMenuItem(R.id.id_done);
        // the captcha is put away, so the rename failed; done sends it again
        captchaDialog(edit).getDialog().findViewById(R.id.dialog_custom_cancel).performClick();
        Screens.idle();
        // The second done sends the rename again and raises a new captcha dialog. Its arguments
        // hold the CaptchaData, and server.captchaAnswer gives the text for that sid.
        shadowOf(edit).clickMenuItem(R.id.id_done);
        app.dialog.CaptchaDialog dialog = captchaDialog(edit);
        app.dialog.CaptchaDialog.CaptchaData captcha = (app.dialog.CaptchaDialog.CaptchaData) dialog.getArguments().getSerializable("captcha");
        ((EditText) dialog.getDialog().findViewById(R.id.edit)).setText(server.captchaAnswer(captcha.sid));
        dialog.getDialog().findViewById(R.id.dialog_custom_confirm).performClick();

        // With the captcha solved, the form finishes with RESULT_OK and returns the renamed topic
        // under extra.topic_info. The server's first topic now carries the new title.
        assertTrue(Screens.waitUntil(edit::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Boat times", ((VKApiTopic) shadowOf(edit).getResultIntent().getParcelableExtra("extra.topic_info")).title);
        assertEquals("Boat times", server.community(10).getJSONArray("topics").getJSONObject(0).getString("title"));
    }

    /** Opens the Lake Club's topic "Boat schedule" from its topics list and waits for its comments. */
    private TopicDetailsActivity openTopic() throws Exception {
        TopicsActivity topics = openTopics();
        clickable(topics, "Boat schedule").performClick();
        TopicDetailsActivity topic = follow(topics, TopicDetailsActivity.class);
        // waitForText polls for the first comment, so callers get a thread that has loaded.
        waitForText(topic, "Boats go out at nine on weekdays");
        return topic;
    }

    @Test
    public void aTopicShowsItsCommentsAndOneIsAdded() throws Exception {
        TopicDetailsActivity topic = openTopic();
        assertTrue(Screens.texts(topic).containsAll(java.util.Arrays.asList("And on Sundays?", "Boris Lind", "Anna Berg")));

        EditText text = topic.findViewById(R.id.comment_text);
        text.setText("The last boat is at six");
        topic.findViewById(R.id.send).performClick();
        // Waiting for the input to clear gives the send time to finish before the list and server
        // are checked.
        assertTrue(Screens.waitUntil(() -> text.getText().length() == 0, 10000));
        waitForText(topic, "The last boat is at six");
        JSONArray thread = server.community(10).getJSONArray("topics").getJSONObject(0).getJSONArray("thread");
        // The thread held two comments. The new third one comes from user 1, the signed-in user.
        assertEquals(3, thread.length());
        assertEquals(1, thread.getJSONObject(2).getInt("from_id"));
    }

    @Test
    public void anAdminDeletesAMembersCommentOnATopicAndEditsTheirOwn() throws Exception {
        // The user is made an admin first so that another member's comment offers delete.
        server.addAdmin(10, 1);
        TopicDetailsActivity topic = openTopic();
        // Boris's comment: reply, like, copy link, delete
        WallTest.commentAction(topic, "Boats go out at nine on weekdays", 3);
        // confirm() answers the delete warning, after which one comment remains on the server.
        confirm();
        assertTrue(Screens.waitUntil(() -> WallTest.row(topic, "Boats go out at nine on weekdays") == null, 10000));
        JSONArray thread = server.community(10).getJSONArray("topics").getJSONObject(0).getJSONArray("thread");
        assertEquals(1, thread.length());

        // the own comment: reply, like, copy link, edit, delete
        WallTest.commentAction(topic, "And on Sundays?", 3);
        // The same action index is edit on the user's own comment. saveEdit saves the new text,
        // which the server then stores at index 0 of the thread.
        PostsTest.saveEdit(topic, follow(topic, NewPostActivity.class), "And on Sundays, too?");
        assertTrue(Screens.waitUntil(() -> WallTest.row(topic, "And on Sundays, too?") != null, 10000));
        assertEquals("And on Sundays, too?", server.community(10).getJSONArray("topics").getJSONObject(0)
                .getJSONArray("thread").getJSONObject(0).getString("text"));
    }

    @Test
    public void anAdminClosesUnpinsAndDeletesATopicAndAPageOpenBeforeCannotCommentOnIt() throws Exception {
        server.addAdmin(10, 1);
        // Two screens show the same topic. The test acts through the relaunched one, while the
        // first keeps its earlier state to try commenting later.
        TopicDetailsActivity before = openTopic();
        TopicDetailsActivity topic = Screens.launch(before.getIntent());
        waitForText(topic, "Boats go out at nine on weekdays");

        // Closing sets is_closed on the server and hides the reply panel on the screen that acted.
        shadowOf(topic).clickMenuItem(R.id.more_close);
        assertTrue(Screens.waitUntil(() -> server.community(10).optJSONArray("topics").optJSONObject(0).optInt("is_closed") == 1, 10000));
        assertTrue(Screens.waitUntil(() -> topic.findViewById(R.id.reply_panel).getVisibility() == View.GONE, 10000));
        shadowOf(topic).clickMenuItem(R.id.more_pin);
        // The pin item toggles the topic's pin, and after this click the server holds is_fixed 0.
        assertTrue(Screens.waitUntil(() -> server.community(10).optJSONArray("topics").optJSONObject(0).optInt("is_fixed") == 0, 10000));

        // The earlier screen still shows its reply box. Sending to the closed topic starts an
        // error screen, keeps the typed text, and leaves the thread at two comments.
        EditText text = before.findViewById(R.id.comment_text);
        text.setText("Can I book one?");
        before.findViewById(R.id.send).performClick();
        assertNotNull(Screens.waitFor(before, ErrorActivity.class.getName(), 10000));
        assertEquals("Can I book one?", text.getText().toString());
        assertEquals(2, server.community(10).getJSONArray("topics").getJSONObject(0).getJSONArray("thread").length());

        // and deletes it once the warning is confirmed
        shadowOf(topic).clickMenuItem(R.id.more_delete);
        confirm();
        // After the warning is confirmed, the screen of the deleted topic finishes and the club
        // has no topics left.
        assertTrue(Screens.waitUntil(() -> topic.isFinishing(), 10000));
        assertEquals(0, server.community(10).getJSONArray("topics").length());
    }

    @Test
    public void aCommunitysMembersShowFromItsPageAllOfThemAndTheFriendsAmongThem() throws Exception {
        // Admin rights here are what make the ban item visible on a member's profile later in this
        // test.
        server.addAdmin(10, 1);
        ProfileActivity page = Screens.launch(IntentFactory.profileIntent(-10));
        assertTrue(Screens.waitUntil(() -> Screens.texts(page).contains("Sunrise at the jetty this morning #lake"), 10000));
        page.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.profile_link_subscribers) != null
                && page.findViewById(R.id.profile_link_subscribers).isShown(), 10000));
        page.findViewById(R.id.profile_link_subscribers).performClick();
        SubscribersActivity members = follow(page, SubscribersActivity.class);
        // The tab titles carry the counts: two members in all, one of whom is a friend.
        waitForText(members, "All: 2");
        waitForText(members, "Friends: 1");
        assertTrue(Screens.texts(members).containsAll(java.util.Arrays.asList("Anna Berg", "Boris Lind")));
        ViewPager pager = members.findViewById(R.id.pager);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so position
        // 1 is the friends tab, and its list must hold one row.
        RecyclerView friends = members.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(android.R.id.list);
        assertEquals(1, friends.getAdapter().getItemCount());

        // a member's row opens the member's profile, whose menu offers the club's admin the ban form
        clickable(members, "Boris Lind").performClick();
        ProfileActivity boris = follow(members, ProfileActivity.class);
        TextView title = boris.findViewById(R.id.header_title);
        assertTrue(Screens.waitUntil(() -> "Boris Lind".equals(title.getText().toString()), 10000));
        // The ban item's visibility is set only after the profile loads, hence the wait on the
        // options menu.
        assertTrue(Screens.waitUntil(() -> shadowOf(boris).getOptionsMenu().findItem(R.id.menu_group_ban).isVisible(), 10000));
        shadowOf(boris).clickMenuItem(R.id.menu_group_ban);
        Intent ban = Screens.waitFor(boris, BanInGroupActivity.class.getName(), 10000);
        // The ban form receives the member's id 2 and the group id 10.
        assertEquals(2, ban.getIntExtra("extra.OWNER_ID", 0));
        assertEquals(10, ban.getIntExtra("extra.GROUP_ID", 0));

        // the search looks among the members only
        SearchView search = (SearchView) shadowOf(members).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Expanding and focusing the SearchView, then idling, lets the screen add its search
        // fragment before the query is typed. The query is not submitted.
        search.setIconified(false);
        search.requestFocus();
        Screens.idle();
        search.setQuery("o", false);
        // The results live in a fragment found by its tag, and its list fills only after the
        // server answers.
        Fragment found = members.getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH");
        assertNotNull(found);
        assertTrue(Screens.waitUntil(() -> found.getView() != null
                && ((RecyclerView) found.getView().findViewById(android.R.id.list)).getAdapter().getItemCount() > 0, 10000));
        // Boris; Clara Holm is no member
        assertEquals(1, ((RecyclerView) found.getView().findViewById(android.R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void aPostIsRepostedToACommunityPickedAmongThoseTheUserManages() throws Exception {
        server.addAdmin(10, 1);
        // The post is opened by its id. The reposts button shows a popup menu, and its listener is
        // called with the repost-to-group item just as a tap would.
        PostDetailsActivity page = Screens.launch(IntentFactory.postIntentById("1_57"));
        waitForText(page, "Reading by the window tonight");
        page.findViewById(R.id.reposts).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.repost_group));
        Intent pick = Screens.waitFor(page, CommunitiesSelectionActivity.class.getName(), 10000);
        assertNotNull(pick);
        CommunitiesSelectionActivity picker = Screens.launch(pick);
        waitForText(picker, "Lake Club");
        // Anna manages the club only; the run's page is no community of hers
        assertFalse(Screens.texts(picker).contains("Morning Run"));
        // kept in the cache for the next time
        assertEquals(1, PhotoStorage.getGroupsCursor(true).getCount());
        // Tapping the club finishes the picker at once. Its result is then handed back to the post
        // screen with receiveResult, since the picker was launched by hand.
        clickable(picker, "Lake Club").performClick();
        assertTrue(picker.isFinishing());
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("For the club");
        confirm();
        // The original's repost count reaching 1 shows the repost is done.
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optJSONObject("reposts").optInt("count") == 1, 10000));
        JSONObject copy = null;
        // The copy's id is unknown, so club wall ids 1 to 499 are scanned. The loop stops at the
        // first post whose copy_of names the original.
        for (int id = 1; id < 500 && copy == null; id++) {
            JSONObject post = server.post(-10, id);
            copy = post != null && "1_57".equals(post.optString("copy_of")) ? post : null;
        }
        assertNotNull(copy);
        assertEquals("For the club", copy.getString("text"));
    }

    @Test
    public void aCommunitysMarketShowsItsAlbumsAndItems() throws Exception {
        ProfileActivity page = Screens.launch(IntentFactory.profileIntent(-10));
        // The market counter row reads Goods: 2 and opens the market list.
        assertTrue(Screens.waitUntil(() -> clickable(page, "Goods: 2") != null, 10000));
        clickable(page, "Goods: 2").performClick();
        Intent intent = Screens.waitFor(page, MarketsActivity.class.getName(), 10000);
        assertNotNull(intent);
        MarketsActivity market = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> Screens.texts(market).containsAll(
                java.util.Arrays.asList("Paddling", "Wooden paddle", "Club T-shirt")), 10000));

        // An album opens another MarketsActivity listing only its own items, so the shirt outside
        // the album is absent.
        clickable(market, "Paddling").performClick();
        Intent album = Screens.waitFor(market, MarketsActivity.class.getName(), 10000);
        assertNotNull(album);
        MarketsActivity albumItems = Screens.launch(album);
        assertTrue(Screens.waitUntil(() -> clickable(albumItems, "Wooden paddle") != null, 10000));
        assertFalse(Screens.texts(albumItems).contains("Club T-shirt"));
        clickable(albumItems, "Wooden paddle").performClick();
        Intent details = Screens.waitFor(albumItems, "com.welvevik.vkfree.ui.MarketDetailsActivity", 10000);
        assertNotNull(details);
        // The item's owner_id is -10, whereas a topic of the same club carries 10.
        VKApiMarket item = details.getParcelableExtra("extra.MARKET");
        assertEquals(1, item.id);
        assertEquals(-10, item.owner_id);
    }

    @Test
    public void anAdminBansAMemberForAWeekWithAReasonAndOthersAreRefused() throws Exception {
        // opened by intent, as a members list opens it: no row offers the form to a non-admin
        VKApiUser clara = new VKApiUser();
        // A user object with only id 3 set is enough for the Intent together with group 10. The
        // profile takes the name from the server.
        clara.id = 3;
        ProfileActivity profile = Screens.launch(IntentFactory.newUserIntent(clara, 10));
        TextView title = profile.findViewById(R.id.header_title);
        assertTrue(Screens.waitUntil(() -> "Clara Holm".equals(title.getText().toString()), 10000));
        shadowOf(profile).clickMenuItem(R.id.menu_group_ban);
        Intent intent = Screens.waitFor(profile, BanInGroupActivity.class.getName(), 10000);
        assertNotNull(intent);
        BanInGroupActivity ban = Screens.launch(intent);
        // Anna is no admin of the club: the server refuses her its bans and the ban itself
        assertNotNull(Screens.waitFor(ban, ErrorActivity.class.getName(), 10000));
        ((Spinner) ban.findViewById(R.id.spinner_ban_reason)).setSelection(1);
        ((Spinner) ban.findViewById(R.id.spinner_ban_period)).setSelection(3);
        ((EditText) ban.findViewById(R.id.edit_comment)).setText("Too loud at night");

        // Spinner positions 1 and 3 choose the reason and period; the server later stores reason 1
        // and an end date about a week ahead. While the user is not an admin, done fails and the
        // form stays open.
        shadowOf(ban).clickMenuItem(R.id.id_done);
        assertNotNull(Screens.waitFor(ban, ErrorActivity.class.getName(), 10000));
        assertFalse(ban.isFinishing());

        // Admin rights are granted without reopening the form, and the same done now succeeds.
        server.addAdmin(10, 1);
        shadowOf(ban).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(ban::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(ban).getResultCode());
        JSONObject banned = server.community(10).getJSONArray("banned").getJSONObject(0);
        assertEquals(3, banned.getInt("owner_id"));
        assertEquals(1, banned.getInt("reason"));
        assertEquals("Too loud at night", banned.getString("comment"));
        // end_date is in Unix seconds. Its distance from now must lie within 3600 seconds of 7 *
        // 24 * 3600 = 604800, which covers the time the test takes to run.
        long week = banned.getLong("end_date") - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(week), Math.abs(week - 7 * 24 * 3600) < 3600);
    }
}
