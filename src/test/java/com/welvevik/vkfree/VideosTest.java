/*
 * Walks the drawer's videos section: my videos and albums, playing a video, an album's contents,
 * the search with its own-videos filter and its paging, and a video's page with comments, likes, a
 * bookmark and deletion. The helpers open the section from the drawer, type a query into the
 * toolbar's search view, and find a result row inside the search fragment. The tests act through
 * those rows and then check the video records the server keeps.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import app.ui.fragment.VideoSearchFragment;
import com.welvevik.vkfree.ui.VideoDetailsActivity;
import com.welvevik.vkfree.ui.VideosActivity;
import com.welvevik.vkfree.ui.VideosAndAlbumsActivity;
import com.welvevik.vkfree.video.VideoPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Videos: my videos and albums, an album's videos, playing one and the video search. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends MediaTest {

    private Activity openVideos() throws Exception {
        // The drawer item is found by its label string, and the intent it starts is asserted
        // before it is launched.
        navItem(main.getString(R.string.label_videos)).performClick();
        Intent intent = Screens.waitFor(main, VideosAndAlbumsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    @Test
    public void myVideosAndAlbumsAreListedAndAnAlbumShowsItsVideos() throws Exception {
        Activity videos = openVideos();
        // The tab titles carry counts, "All 2" and "Albums 1", which appear only once both lists
        // have loaded.
        assertTrue(Screens.waitUntil(() -> row(videos, "Boat launch") != null && row(videos, "Sunset paddle") != null
                && Screens.texts(videos).contains("All 2") && Screens.texts(videos).contains("Albums 1"), 10000));
        // "Lake in winter" is another user's video, so it must not show among my own.
        assertNull(row(videos, "Lake in winter"));

        // a tap plays the video's file in the player, which closes on the file's error (the stand-in has no video data)
        row(videos, "Boat launch").performClick();
        Intent play = Screens.waitFor(videos, VideoPlayerActivity.class.getName(), 10000);
        assertNotNull(play);
        VideoPlayerActivity player = Screens.launch(play);
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        assertEquals(server.baseUrl() + "/video/1_502.mp4", exo.getCurrentMediaItem().localConfiguration.uri.toString());
        // Besides the title, the player shows the text "360", so both are looked for among its
        // texts.
        assertTrue(Screens.texts(player).containsAll(java.util.Arrays.asList("Boat launch", "360")));
        assertTrue(Screens.waitUntil(player::isFinishing, 10000));
        assertEquals(player.getString(R.string.label_video_play_error), ShadowToast.getTextOfLatestToast());

        ((ViewPager) videos.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager's item 1 is the albums tab, whose list loads after the page is switched to.
        assertTrue(Screens.waitUntil(() -> row(videos, "Lake trips") != null, 10000));
        // The album's row shows how many videos it holds, here "1 video".
        assertTrue(Screens.texts(videos).contains("1 video"));
        row(videos, "Lake trips").performClick();
        Intent open = Screens.waitFor(videos, VideosActivity.class.getName(), 10000);
        assertNotNull(open);
        Activity album = Screens.launch(open);
        assertTrue(Screens.waitUntil(() -> row(album, "Sunset paddle") != null, 10000));
        // The album's screen lists only the album's own video, so "Boat launch" is absent there.
        assertNull(row(album, "Boat launch"));
        assertTrue(Screens.texts(album).contains("Lake trips"));
    }

    /** Types the query into the screen's search field and sends it. */
    private SearchView search(Activity videos, String query) throws InterruptedException {
        Toolbar toolbar = videos.findViewById(R.id.toolbar_actionbar);
        // The search item exists only once the toolbar's menu has been built, so it is waited for
        // before its action view is read.
        assertTrue(Screens.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // setIconified(false) opens the search view, and the focus plus an idle step let it settle
        // before setQuery with submit set to true sends the query.
        search.setIconified(false);
        search.requestFocus();
        Screens.idle();
        search.setQuery(query, true);
        return search;
    }

    /** The search's row that shows the text (the tabs under it have their own rows), or null. */
    private static View found(Activity videos, String text) {
        // Only the search fragment's views are searched, so the same title in the section's own
        // lists is not matched.
        for (Fragment fragment : ((FragmentActivity) videos).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoSearchFragment && fragment.getView() != null) {
                for (View view : Screens.views(fragment.getView())) {
                    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                        // The climb stops at the RecyclerView's direct child, which is the row.
                        // The text has to sit inside a RecyclerView row for the climb to stop
                        // there.
                        while (!(view.getParent() instanceof RecyclerView)) {
                            view = (View) view.getParent();
                        }
                        return view;
                    }
                }
            }
        }
        return null;
    }

    /** The video's page: a found video's row held down. */
    private VideoDetailsActivity openVideoPage(String query, String title) throws Exception {
        Activity videos = openVideos();
        search(videos, query);
        assertTrue(Screens.waitUntil(() -> found(videos, title) != null, 10000));
        // A long press opens the video's page, while a plain tap on a found row starts the player,
        // as in the add-to-my-videos test.
        found(videos, title).performLongClick();
        Intent intent = Screens.waitFor(videos, VideoDetailsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    @Test
    public void aVideosPageShowsItsCommentsWhichAreAddedAndDeleted() throws Exception {
        VideoDetailsActivity page = openVideoPage("boat", "Boat launch");
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Finally afloat") != null, 10000));
        assertTrue(Screens.texts(page).containsAll(java.util.Arrays.asList("Boris Lind", "The old boat floats again")));
        ((EditText) page.findViewById(R.id.comment_text)).setText("Well done");
        page.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Well done") != null, 10000));
        // The count goes to 2 after one comment is added, so "Finally afloat" was the only comment
        // before.
        assertEquals(2, server.video(1, 502).getJSONObject("comments").getInt("count"));

        // Index 4 in the own comment's actions dialog is delete (reply, like, copy link, edit,
        // delete), and confirm answers the prompt it opens.
        WallTest.commentAction(page, "Well done", 4);
        confirm();
        assertTrue(Screens.waitUntil(() -> server.video(1, 502).optJSONObject("comments").optInt("count") == 1, 10000));
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Well done") == null, 10000));
    }

    @Test
    public void theVideoIsLikedBookmarkedAndDeletedFromItsPage() throws Exception {
        VideoDetailsActivity page = openVideoPage("boat", "Boat launch");
        // The test waits for the likes view and its "0" first, so the click acts on a page that
        // has loaded its counts.
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.likes) != null
                && "0".equals(((TextView) page.findViewById(R.id.likes)).getText().toString()), 10000));
        page.findViewById(R.id.likes).performClick();
        assertTrue(Screens.waitUntil(() -> server.video(1, 502).optJSONObject("likes").optInt("count") == 1, 10000));

        // The bookmark item must be present and visible in the options menu before it is clicked,
        // and its visibility may change after the page loads.
        assertTrue(Screens.waitUntil(() -> shadowOf(page).getOptionsMenu() != null && shadowOf(page).getOptionsMenu().findItem(R.id.more_bookmark_add) != null
                && shadowOf(page).getOptionsMenu().findItem(R.id.more_bookmark_add).isVisible(), 10000));
        assertTrue(shadowOf(page).clickMenuItem(R.id.more_bookmark_add));
        assertTrue(Screens.waitUntil(() -> server.faved(1, "video", "1_502"), 10000));
        // The video should now appear under the bookmarks' tab at index 3.
        BookmarksTest.openTab(main, 3, "Boat launch");

        assertTrue(shadowOf(page).clickMenuItem(R.id.more_delete));
        Screens.idle();
        confirm();
        // The record is gone from the server and the page has closed itself.
        assertTrue(Screens.waitUntil(() -> server.video(1, 502) == null && page.isFinishing(), 10000));
    }

    @Test
    public void anothersVideoFoundIsAddedToMyVideosFromThePlayer() throws Exception {
        Activity videos = openVideos();
        search(videos, "winter");
        assertTrue(Screens.waitUntil(() -> found(videos, "Lake in winter") != null, 10000));
        found(videos, "Lake in winter").performClick();
        VideoPlayerActivity player = follow(videos, VideoPlayerActivity.class);
        // The add-to-my-videos action is offered because the video belongs to someone else.
        assertNotNull(shadowOf(player).getOptionsMenu().findItem(R.id.action_add_to_videos));
        assertTrue(shadowOf(player).clickMenuItem(R.id.action_add_to_videos));
        assertTrue(Screens.waitUntil(() -> server.video(1, 512) != null, 10000));
        // The copy is stored under my owner id as video 512, with the original title.
        assertEquals("Lake in winter", server.video(1, 512).optString("title"));
    }

    @Test
    public void theSearchFindsAnyonesVideosOrOnlyMine() throws Exception {
        Activity videos = openVideos();
        SearchView search = search(videos, "lake");
        assertTrue(Screens.waitUntil(() -> row(videos, "Lake in winter") != null, 10000));

        // The extended search panel shows the own-only checkbox. The query is cleared and sent
        // again so the search runs once more with the box ticked.
        videos.findViewById(R.id.btn_extended_search).performClick();
        videos.findViewById(R.id.checkbox_own).performClick();
        search.setQuery("", false);
        search.setQuery("lake", true);
        assertTrue(Screens.waitUntil(() -> row(videos, "Boat launch") != null && row(videos, "Lake in winter") == null, 10000));
    }

    @Test
    public void theSearchsNextPageIsAddedBelowTheFirst() throws Exception {
        for (int i = 1; i <= 21; i++) {
            // Twenty-one matching videos are saved through the API. After scrolling to the end of
            // the first page, the test expects the count to grow by exactly one, so the first page
            // holds all but one of them.
            api("video.save", "name=Canoe+race+" + i);
        }
        Activity videos = openVideos();
        search(videos, "canoe");
        assertTrue(Screens.waitUntil(() -> found(videos, "Canoe race 1") != null, 10000));
        // found returns the row, so its parent is the search's RecyclerView.
        RecyclerView list = (RecyclerView) found(videos, "Canoe race 1").getParent();
        int firstPage = list.getAdapter().getItemCount();
        // Scrolling to the last row of the first page is what asks for the next page.
        list.scrollToPosition(firstPage - 1);
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == firstPage + 1, 10000));
    }

    @Test
    public void aVideoWithNoPlayableFileClosesThePlayer() throws Exception {
        com.vk.sdk.api.model.VKApiVideo video = new com.vk.sdk.api.model.VKApiVideo();
        video.title = "Boat launch";
        // The video has a live URL and no playable file.
        video.live = server.baseUrl() + "/video/1_502/live";
        VideoPlayerActivity player = Screens.launch(new Intent(main, VideoPlayerActivity.class)
                .putExtra("com.welvevik.vkfree.video.EXTRA_VIDEO", video));
        // This is checked without a wait, so the player finishes while it is being launched.
        assertTrue(player.isFinishing());
    }
}
