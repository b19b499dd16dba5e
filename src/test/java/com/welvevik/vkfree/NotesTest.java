/*
 * Robolectric tests of NotesActivity, which these tests start directly with a user id in
 * "extra.USER_ID". Each test signs in first, then opens one or more users' note lists and checks
 * their order, their empty state and the page a note opens.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.vkfree.ui.NotesActivity;
import com.welvevik.vkfree.ui.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A user's notes (NotesActivity, which nothing in the program opens: started by its intent). */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends ServerTest {

    @Before
    public void signIn() throws Exception {
        // Only the signed-in session is needed, so the screen the sign-in left open is finished.
        SignedInTest.signIn(context).finish();
    }

    private Activity notesOf(int userId) throws Exception {
        return Screens.launch(new Intent(context, NotesActivity.class).putExtra("extra.USER_ID", userId));
    }

    @Test
    public void aUsersNotesAreListedNewestFirstAndOpenTheirPage() throws Exception {
        Activity notes = notesOf(1);
        assertTrue(Screens.waitUntil(() -> Screens.texts(notes).contains("Packing list for the north"), 10000));
        List<String> texts = Screens.texts(notes);
        // Newest first: "Lake swim times" comes before "Packing list for the north".
        assertTrue(texts.toString(), texts.indexOf("Lake swim times") < texts.indexOf("Packing list for the north"));
        // Clara's note must not appear among Anna's.
        assertTrue(!texts.contains("Route notes"));

        DrawerScreens.row(notes.findViewById(android.R.id.list), "Lake swim times").performClick();
        Intent page = Screens.waitFor(notes, WebActivity.class.getName(), 10000);
        assertNotNull(page);
        // The note's page URL is the server base followed by /note, the owner id, an underscore
        // and the note id: /note1_702.
        assertEquals(server.baseUrl() + "/note1_702", page.getStringExtra("arg.EXTRA_URL"));
    }

    @Test
    public void anotherUsersNotesOrNoneAreShown() throws Exception {
        Activity clara = notesOf(3);
        assertTrue(Screens.waitUntil(() -> Screens.texts(clara).contains("Route notes"), 10000));
        Activity boris = notesOf(2);
        assertTrue(Screens.waitUntil(() -> Screens.texts(boris).contains("No notes"), 10000));
        // Boris has no notes, so the empty-state text shows and the adapter holds 0 items.
        assertEquals(0, ((RecyclerView) boris.findViewById(android.R.id.list)).getAdapter().getItemCount());
    }
}
