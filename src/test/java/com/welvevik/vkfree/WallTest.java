package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.NewsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.WallPostsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** The walls: a profile's wall from the drawer, its posts, paging, filter and post menu, and the postponed posts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WallTest extends ServerTest {
    static final String PINNED = "Our first snow of the year";
    static final String LATEST = "Reading by the window tonight";
    static final String BY_BORIS = "Happy birthday, Anna!";
    protected NewsActivity main;

    /** Signs in as Anna and opens the main screen, as the start does. */
    @Before
    public void signIn() throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        Intent intent = Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 10000);
        assertNotNull(intent);
        main = Screens.launch(intent);
    }

    /** The drawer's "My profile": the profile screen with the own wall. */
    ProfileActivity openOwnProfile() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        View item = null;
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && "My profile".equals(((TextView) view).getText().toString())) {
                item = view;
            }
        }
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Intent intent = Screens.waitFor(main, ProfileActivity.class.getName(), 30000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** The list's row showing the text, or null. */
    static View row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (View view : Screens.views(list.getChildAt(i))) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Opens the row's "more" menu and picks the item. */
    static void menu(Activity screen, String post, int itemId) {
        row(screen, post).findViewById(R.id.more_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** Taps the confirming button of the dialog that shows. */
    static void confirm() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View stacked = dialog.findViewById(R.id.dialog_custom_confirm_stacked);
        (stacked != null && stacked.isShown() ? stacked : dialog.findViewById(R.id.dialog_custom_confirm)).performClick();
    }

    /** The texts of the posts in the order the list shows them. */
    static List<String> shown(Activity screen) {
        return Screens.texts(screen);
    }

    @Test
    public void theOwnWallShowsThePinnedPostFirstAndItsMenuChangesTheStore() throws Exception {
        ProfileActivity profile = openOwnProfile();
        assertTrue(Screens.waitUntil(() -> row(profile, BY_BORIS) != null, 10000));
        List<String> texts = shown(profile);
        assertTrue(texts.toString(), texts.indexOf(PINNED) < texts.indexOf(LATEST));
        assertTrue(texts.toString(), texts.contains("Suggested: 0 · Postponed: 1") && texts.contains("Boris Lind"));

        menu(profile, LATEST, R.id.more_pin);
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optInt("is_pinned") == 1 && server.post(1, 55).optInt("is_pinned") == 0, 10000));
        assertTrue(Screens.waitUntil(() -> shown(profile).indexOf(LATEST) >= 0 && shown(profile).indexOf(LATEST) < shown(profile).indexOf(PINNED), 10000));
        menu(profile, LATEST, R.id.more_pin);
        assertTrue(Screens.waitUntil(() -> server.post(1, 57).optInt("is_pinned") == 0, 10000));

        menu(profile, PINNED, R.id.more_bookmark_add);
        assertTrue(Screens.waitUntil(() -> server.faved(1, "post", "1_55"), 10000));

        menu(profile, BY_BORIS, R.id.more_delete);
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        confirm();
        assertTrue(Screens.waitUntil(() -> server.post(1, 56) == null && row(profile, BY_BORIS) == null, 10000));

        menu(profile, LATEST, R.id.more_edit);
        Intent edit = Screens.waitFor(profile, NewPostActivity.class.getName(), 10000);
        assertEquals(57, ((VKApiPost) edit.getParcelableExtra("extra.POST")).id);
    }

    @Test
    public void theFilterShowsTheOwnersPostsAndScrollingLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 25; i++) {
            server.addPost(1, "Note " + i, 100 + i);
        }
        ProfileActivity profile = openOwnProfile();
        RecyclerView list = profile.findViewById(android.R.id.list);
        assertTrue(Screens.waitUntil(() -> row(profile, "Note 0") != null, 10000));
        int firstPage = list.getAdapter().getItemCount();
        assertEquals(21, firstPage);
        list.scrollToPosition(firstPage - 1);
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 30, 10000));
        list.scrollToPosition(29);
        assertTrue(Screens.waitUntil(() -> row(profile, BY_BORIS) != null, 10000));

        // the owner's posts only: Boris's post is left out
        list.scrollToPosition(0);
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.wall_filter_owner) != null, 10000));
        profile.findViewById(R.id.wall_filter_owner).performClick();
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 21, 10000));
        list.scrollToPosition(20);
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 29, 10000));
        list.scrollToPosition(28);
        assertTrue(Screens.waitUntil(() -> row(profile, LATEST) != null, 10000));
        assertTrue(row(profile, BY_BORIS) == null);
    }

    @Test
    public void thePostponedPostsOpenInTheirOwnList() throws Exception {
        ProfileActivity profile = openOwnProfile();
        assertTrue(Screens.waitUntil(() -> row(profile, LATEST) != null, 10000));
        profile.openWallPosts();
        Intent intent = Screens.waitFor(profile, WallPostsActivity.class.getName(), 10000);
        WallPostsActivity postponed = Screens.launch(intent);
        assertTrue(Screens.waitUntil(() -> row(postponed, "Tomorrow: the hike photos") != null, 10000));
        assertTrue(Screens.texts(postponed).contains("Postponed posts"));
        assertTrue(row(postponed, LATEST) == null);
    }
}
