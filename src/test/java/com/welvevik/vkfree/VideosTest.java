package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.VideosActivity;
import com.welvevik.vkfree.ui.VideosAndAlbumsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Videos: my videos and albums, an album's videos, playing one and the video search. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends MediaTest {

    private Activity openVideos() throws Exception {
        navItem(main.getString(R.string.label_videos)).performClick();
        Intent intent = Screens.waitFor(main, VideosAndAlbumsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    @Test
    public void myVideosAndAlbumsAreListedAndAnAlbumShowsItsVideos() throws Exception {
        Activity videos = openVideos();
        assertTrue(Screens.waitUntil(() -> row(videos, "Boat launch") != null && row(videos, "Sunset paddle") != null
                && Screens.texts(videos).contains("All 2") && Screens.texts(videos).contains("Albums 1"), 10000));
        assertNull(row(videos, "Lake in winter"));

        // a tap plays the video in its player page
        row(videos, "Boat launch").performClick();
        Intent play = Screens.waitForNext(videos, 10000);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(server.baseUrl() + "/video/1_502.html", play.getDataString());

        ((ViewPager) videos.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(Screens.waitUntil(() -> row(videos, "Lake trips") != null, 10000));
        assertTrue(Screens.texts(videos).contains("1 video"));
        row(videos, "Lake trips").performClick();
        Intent open = Screens.waitFor(videos, VideosActivity.class.getName(), 10000);
        assertNotNull(open);
        Activity album = Screens.launch(open);
        assertTrue(Screens.waitUntil(() -> row(album, "Sunset paddle") != null, 10000));
        assertNull(row(album, "Boat launch"));
        assertTrue(Screens.texts(album).contains("Lake trips"));
    }

    @Test
    public void theSearchFindsAnyonesVideosOrOnlyMine() throws Exception {
        Activity videos = openVideos();
        Toolbar toolbar = videos.findViewById(R.id.toolbar_actionbar);
        assertTrue(Screens.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.requestFocus();
        Screens.idle();
        search.setQuery("lake", true);
        assertTrue(Screens.waitUntil(() -> row(videos, "Lake in winter") != null, 10000));

        videos.findViewById(R.id.btn_extended_search).performClick();
        videos.findViewById(R.id.checkbox_own).performClick();
        search.setQuery("", false);
        search.setQuery("lake", true);
        assertTrue(Screens.waitUntil(() -> row(videos, "Boat launch") != null && row(videos, "Lake in winter") == null, 10000));
    }
}
