package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.ClearDataActivity;
import com.welvevik.vkfree.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Analyzer (its tools' first row): the counts of what the user liked, and taking those likes back. */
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

    @Test
    public void theAnalyzerCountsTheUsersLikesAndTakesThemBack() throws Exception {
        SettingsActivity tools = openFromDrawer("Analyzer", SettingsActivity.class);
        clickable(tools, "Remove my likes").performClick();
        ClearDataActivity analyzer = follow(tools, ClearDataActivity.class);
        assertTrue(Screens.waitUntil(() -> "2".equals(count(analyzer, "Posts").getText().toString()), 10000));
        assertEquals("1", count(analyzer, "Photos").getText().toString());

        ((View) count(analyzer, "Posts").getParent()).findViewById(R.id.btn_remove).performClick();
        confirm();
        assertTrue(Screens.waitUntil(() -> "0".equals(count(analyzer, "Posts").getText().toString()), 10000));
        // the other liker of the club's post keeps his like
        assertEquals(1, server.post(-10, 31).getJSONObject("likes").getInt("count"));
        assertEquals("1", count(analyzer, "Photos").getText().toString());
    }
}
