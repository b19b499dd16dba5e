/*
 * Tests the documents list and the single-document screen, reached either through a profile's info
 * tab or by Intent. documentsOf walks from the drawer to the user's own profile or a friend's,
 * opens the info tab and its documents link, and returns the list. Deleting, adding to one's own
 * documents, downloading and picking are checked against the server's stored documents, the
 * shadowed DownloadManager and the screens' results.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;


import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.DocumentActivity;
import com.welvevik.vkfree.ui.DocumentsActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import api.IntentFactory;

/** The documents list and one document, from the start, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends MediaTest {

    /** The Documents link of a profile's info tab: the user's own (from the drawer) or a friend's (from the friends list). */
    private Activity documentsOf(String friend) throws Exception {
        // A null friend means the user's own profile; otherwise the friend's row in the friends
        // list is tapped. The info tab and its documents link are both waited on with isShown
        // because they lay out only after the profile loads.
        ProfileActivity profile;
        if (friend == null) {
            profile = openFromDrawer("My profile", ProfileActivity.class);
        } else {
            FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
            waitForText(friends, friend);
            clickable(friends, friend).performClick();
            profile = follow(friends, ProfileActivity.class);
        }
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_header_tab_info).isShown(), 10000));
        profile.findViewById(R.id.profile_header_tab_info).performClick();
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_link_documents).isShown(), 10000));
        profile.findViewById(R.id.profile_link_documents).performClick();
        return follow(profile, DocumentsActivity.class);
    }

    @Test
    @Config(qualifiers = "sw360dp") // narrower screens leave out the profile's links to other lists
    public void myDocumentsAreListedAndALongTapDeletesOne() throws Exception {
        Activity screen = documentsOf(null);
        assertTrue(Screens.waitUntil(() -> row(screen, "Boat plan.txt") != null, 10000));
        assertNotNull(row(screen, "Packing list.txt"));

        // A long tap on one of the user's own documents returns true and raises a delete warning.
        // After confirm(), document 1_302 leaves the server and its row goes, while the other
        // document stays.
        assertTrue(row(screen, "Boat plan.txt").performLongClick());
        Screens.idle();
        confirm();
        assertTrue(Screens.waitUntil(() -> server.document("1_302") == null && row(screen, "Boat plan.txt") == null, 10000));
        assertNotNull(row(screen, "Packing list.txt"));
    }

    @Test
    @Config(qualifiers = "sw360dp") // narrower screens leave out the profile's links to other lists
    public void anotherOwnersDocumentOpensAndIsAddedToMine() throws Exception {
        Activity screen = documentsOf("Boris Lind");
        assertTrue(Screens.waitUntil(() -> row(screen, "Lake map.txt") != null, 10000));
        // another's document can't be deleted here
        assertTrue(!row(screen, "Lake map.txt").performLongClick());

        row(screen, "Lake map.txt").performClick();
        // A tap opens DocumentActivity with the document. Its WebView loads the file URL with dl=1
        // and the document's access key.
        Intent open = Screens.waitFor(screen, DocumentActivity.class.getName(), 10000);
        assertNotNull(open);
        DocumentActivity document = Screens.launch(open);
        assertTrue(Screens.texts(document).contains("Lake map.txt"));
        // the page shown is the document's file with its access key
        android.webkit.WebView web = (android.webkit.WebView) Screens.views(document).stream()
                .filter(v -> v instanceof android.webkit.WebView).findFirst().get();
        assertEquals(server.baseUrl() + "/doc/2_401?dl=1&access_key=d0c5a1b2", shadowOf(web).getLastLoadedUrl());

        // Adding copies the other owner's document under user 1 as 1_402, keeping its title and
        // text.
        assertTrue(shadowOf(document).clickMenuItem(R.id.action_add_to_documents));
        assertTrue(Screens.waitUntil(() -> server.document("1_402") != null, 10000));
        JSONObject copy = server.document("1_402");
        assertEquals("Lake map.txt", copy.getString("title"));
        assertEquals("North shore, jetty, island", copy.getString("text"));

        // Download hands one request to the system DownloadManager, and the URL it carries has
        // dl=1 but no access key.
        assertTrue(shadowOf(document).clickMenuItem(R.id.action_download));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(server.baseUrl() + "/doc/2_401?dl=1", request.getUri().toString());
    }

    @Test
    public void myOwnDocumentOffersNoAddAndAPickedOneIsHandedBack() throws Exception {
        // With ACTION_PICK the list does not open the tapped document. It finishes at once and
        // returns the document under util.ExtraKeys.DOCUMENT.
        Intent pick = IntentFactory.documentsIntent(1).setAction(Intent.ACTION_PICK);
        Activity screen = Screens.launch(pick);
        assertTrue(Screens.waitUntil(() -> row(screen, "Packing list.txt") != null, 10000));
        row(screen, "Packing list.txt").performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(301, ((com.vk.sdk.api.model.VKApiDocument) result.getParcelableExtra(util.ExtraKeys.DOCUMENT)).id);

        // The picked document belongs to user 1, so its screen's menu leaves out adding to
        // documents but keeps download.
        Activity document = Screens.launch(IntentFactory.getDocumentIntent(
                result.getParcelableExtra(util.ExtraKeys.DOCUMENT)));
        assertNull(shadowOf(document).getOptionsMenu().findItem(R.id.action_add_to_documents));
        assertNotNull(shadowOf(document).getOptionsMenu().findItem(R.id.action_download));

        // an owner without documents (no profile link leads there, as the profile counts them): the list says so
        Activity none = Screens.launch(IntentFactory.documentsIntent(3));
        android.widget.TextView empty = none.findViewById(R.id.empty_text);
        assertTrue(Screens.waitUntil(() -> empty.getVisibility() == android.view.View.VISIBLE, 10000));
        assertEquals(none.getString(R.string.label_documents_empty), empty.getText().toString());
    }
}
