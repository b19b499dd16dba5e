/*
 * Checks, on a Robolectric-run feed backed by the test server, that expanding the ad post sends
 * one adsint.registerAdEvents call and stores one stat key. After the first expand it reads the
 * server's call log and the ads database, then relaunches the feed and expands again to show
 * nothing further is sent or stored.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ads.vk.db.AdStatKeyDatabase;
import com.welvevik.vkfree.ui.NewsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import adstat.AdStatKey;

/** The ad post of the feed: its events are registered with the API once, their stat keys kept. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends SignedInTest {
    private static final String AD = "Running shoes, a fifth off this week.";

    private View row(String text) {
        RecyclerView feed = main.findViewById(android.R.id.list);
        // With more than three items, scrolling to position 3 puts that row among the attached
        // children, and only attached children are searched below.
        if (feed.getAdapter() != null && feed.getAdapter().getItemCount() > 3) {
            feed.scrollToPosition(3);
        }
        for (int i = 0; i < feed.getChildCount(); i++) {
            for (View view : Screens.views(feed.getChildAt(i))) {
                // A prefix match still finds the row when the view shows the ad text followed by
                // more.
                if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
                    return feed.getChildAt(i);
                }
            }
        }
        return null;
    }

    private List<JSONObject> adCalls() {
        List<JSONObject> found = new ArrayList<>();
        JSONArray calls = server.user(1).optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            // Only user 1's recorded calls of the ad-event method are kept, in the server's logged
            // order.
            if (calls.optJSONObject(i).optString("method").equals("adsint.registerAdEvents")) {
                found.add(calls.optJSONObject(i));
            }
        }
        return found;
    }

    /** The keys in the ads database, read off the main thread as Room asks. */
    private List<AdStatKey> storedKeys() {
        FutureTask<List<AdStatKey>> read = new FutureTask<>(() -> AdStatKeyDatabase.getInstance(context).adStatKeyDao().getAll());
        new Thread(read).start();
        try {
            // get blocks until the background read ends, and any failure is rethrown unchecked so
            // the test fails.
            return read.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void expandingAnAdPostRegistersTheEventOnceAndKeepsItsKey() throws Exception {
        assertTrue(Screens.waitUntil(() -> row(AD) != null, 10000));
        row(AD).findViewById(R.id.expand_text).performClick();
        assertTrue(Screens.waitUntil(() -> !adCalls().isEmpty(), 10000));
        // The events parameter arrives as a JSON string, so it is parsed again before its first
        // event is read.
        JSONObject event = new JSONArray(adCalls().get(0).getJSONObject("params").getString("events")).getJSONObject(0);
        assertEquals("post_interaction", event.getString("e"));
        assertEquals("-11_43", event.getString("post_id"));
        assertEquals("expand", event.getString("action"));
        assertEquals("tc-43", event.getString("track_code"));
        assertEquals("ad-43", event.getString("ad_data"));
        assertTrue(Screens.waitUntil(() -> storedKeys().size() == 1, 10000));
        // The key joins post id and action: -11_43 and expand give -11_43_expand.
        assertEquals("-11_43_expand", storedKeys().get(0).getKey());

        // the feed shown again: the same event of the same ad is not sent twice
        main.finish();
        main = Screens.launch(new Intent(context, NewsActivity.class));
        assertTrue(Screens.waitUntil(() -> row(AD) != null, 10000));
        row(AD).findViewById(R.id.expand_text).performClick();
        // The condition is never true, so this only waits one second, giving any second
        // registration time to reach the server before the counts are checked.
        Screens.waitUntil(() -> false, 1000);
        assertEquals(1, adCalls().size());
        assertEquals(1, storedKeys().size());
    }
}
