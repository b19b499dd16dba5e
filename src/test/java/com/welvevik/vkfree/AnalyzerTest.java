package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.ClearDataActivity;
import com.welvevik.vkfree.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Analyzer: each clean-up tool counts what it would remove (likes, wall posts, requests, ...) and removes it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzerTest extends SignedInTest {

    /** The count shown in the analyzer's row with this name. */
    private static TextView count(ClearDataActivity analyzer, String name) {
        for (View view : Screens.views(analyzer)) {
            if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
                return ((View) view.getParent()).findViewById(R.id.count);
            }
        }
        return null;
    }

    /** The analyzer's tool of this row, opened from the drawer. */
    private ClearDataActivity openTool(String row) throws Exception {
        SettingsActivity tools = openFromDrawer("Analyzer", SettingsActivity.class);
        clickable(tools, row).performClick();
        return follow(tools, ClearDataActivity.class);
    }

    /** Waits for the row's count, then taps its remove button, confirms and waits for none to be left. */
    private static void removeAll(ClearDataActivity analyzer, String name, String count) throws Exception {
        assertTrue(Screens.waitUntil(() -> count(analyzer, name) != null && count.equals(count(analyzer, name).getText().toString()), 10000));
        ((View) count(analyzer, name).getParent()).findViewById(R.id.btn_remove).performClick();
        confirm();
        assertTrue(Screens.waitUntil(() -> "0".equals(count(analyzer, name).getText().toString()), 10000));
    }

    @Test
    public void theAnalyzerCountsTheUsersLikesAndTakesThemBack() throws Exception {
        ClearDataActivity analyzer = openTool("Remove my likes");
        assertTrue(Screens.waitUntil(() -> "1".equals(count(analyzer, "Photos").getText().toString()), 10000));
        removeAll(analyzer, "Posts", "2");
        // the other liker of the club's post keeps his like
        assertEquals(1, server.post(-10, 31).getJSONObject("likes").getInt("count"));
        assertEquals("1", count(analyzer, "Photos").getText().toString());
    }

    @Test
    public void theWallIsClearedOfThePostsItCounts() throws Exception {
        removeAll(openTool("Clear my wall"), "Posts", "4");
        assertNull(server.post(1, 56)); // Boris's post on Anna's wall is counted and goes too
        assertNotNull(server.post(1, 58)); // the postponed post is neither
    }

    @Test
    public void friendRequestsAreDeclinedAndCommunitiesLeft() throws Exception {
        removeAll(openTool("Decline friend requests"), "Friend requests", "1");
        assertEquals("[]", server.user(4).getJSONArray("friends").toString());
        removeAll(openTool("Leave communities"), "Communities", "1");
        assertEquals("[2]", server.community(10).getJSONArray("members").toString());
    }

    @Test
    public void aDeletedFriendIsRemovedAndThenAsAFollower() throws Exception {
        server.addFriend(1, 6);
        server.addFriend(6, 1);
        removeAll(openTool("Remove deleted friends"), "Deleted friends", "1");
        assertEquals("[2,3]", server.user(1).getJSONArray("friends").toString());
        // she still asks to be a friend: a deleted follower
        removeAll(openTool("Remove deleted followers"), "Deleted followers", "1");
        assertEquals(0, server.user(6).getJSONArray("friends").length());
    }
}
