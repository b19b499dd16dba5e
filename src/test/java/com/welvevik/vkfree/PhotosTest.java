/*
 * Exercises a signed-in user's photos and albums: browsing albums and the viewer, creating,
 * editing and deleting albums, paging, likes, comments, the cover, sharing, saving, uploads and
 * description edits. Each is checked both on screen and in the server's stored albums and photos.
 * openPhotos, openAlbum and openPhoto chain from the drawer down to the viewer, launching each
 * screen from the intent the previous one started. Robolectric does not deliver a finished
 * screen's result to its caller by itself, so tests relay it with receiveResult. DeviceMediaStore
 * is a content provider backed by SQLite, registered only by the gallery picker test to serve
 * device images.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.widget.GridView;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.CreateEditAlbumActivity;
import com.welvevik.vkfree.ui.EditAlbumPhotosActivity;
import com.welvevik.vkfree.ui.GalleryPickerActivity;
import com.welvevik.vkfree.ui.MyPhotosActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.PhotoAlbumActivity;
import com.welvevik.vkfree.ui.PhotoDetailsActivity;
import com.welvevik.vkfree.ui.PhotoGalleryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Photos and albums, reached from the main screen's drawer, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends SignedInTest {
    /**
     * Set by openNewAlbumForm to the form's starting intent. A test can then hand the form's
     * result back to the albums screen as the answer to that same request.
     */
    private Intent formIntent;

    private MyPhotosActivity openPhotos() throws Exception {
        return openFromDrawer("Photos", MyPhotosActivity.class);
    }

    /** Opens the album from the drawer's Photos, which lists the user's albums. */
    private PhotoAlbumActivity openAlbum(String title) throws Exception {
        MyPhotosActivity photos = openPhotos();
        assertTrue(Screens.waitUntil(() -> clickable(photos, title) != null, 10000));
        clickable(photos, title).performClick();
        // The click only starts an intent. Launching it here makes the returned album screen a
        // fresh activity built from that intent.
        Intent intent = Screens.waitFor(photos, PhotoAlbumActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    @Test
    public void theDrawersPhotosListTheUsersAlbumsAndAnAlbumOpensItsPhotos() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        // A count of 3 is the header row plus the album's two photos, matching the "2 photos"
        // label.
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 3, 10000));
        waitForText(album, "2 photos");
        // Child 0 is the header, so child 1 is the first photo.
        list(album).getChildAt(1).performClick();
        waitForText(follow(album, PhotoGalleryActivity.class), "Morning on the lake");
    }

    private PhotoGalleryActivity openPhoto(String albumTitle, int index) throws Exception {
        PhotoAlbumActivity album = openAlbum(albumTitle);
        // The header takes child 0, so photo index i sits at child i + 1, and the wait needs more
        // than i + 1 laid-out children. For example, index 1 needs at least 3 children.
        assertTrue(Screens.waitUntil(() -> list(album).getChildCount() > index + 1, 10000));
        list(album).getChildAt(index + 1).performClick();
        return follow(album, PhotoGalleryActivity.class);
    }

    @Test
    public void theViewerSwipesLikesAndShowsTheTaggedPeople() throws Exception {
        PhotoGalleryActivity gallery = openPhoto("Lakeside", 0);
        TextView likes = gallery.findViewById(R.id.gallery_likes);
        // The like count starts at 1. The click sends a like, and the server's count must reach 2
        // before the label is checked to read 2.
        assertTrue(Screens.waitUntil(() -> "1".equals(likes.getText().toString()), 10000));
        likes.performClick();
        assertTrue(Screens.waitUntil(() -> server.photo(1, 101).optJSONObject("likes").optInt("count") == 2, 10000));
        assertEquals("2", likes.getText().toString());

        gallery.findViewById(R.id.gallery_people).performClick();
        assertTrue(Screens.waitUntil(() -> Screens.texts(gallery).contains("Boris Lind"), 10000));
        // The tagged-people list is looked up in the second root view rather than in the
        // activity's own content.
        ListView people = Screens.roots(gallery).get(1).findViewById(R.id.list);
        // Position 0 of the tagged list is expected to open profile 2.
        people.performItemClick(people.getChildAt(0), 0, 0);
        Intent profile = Screens.waitFor(gallery, "com.welvevik.vkfree.ui.ProfileActivity", 10000);
        assertEquals(2, profile.getIntExtra("extra.profile_id", 0));

        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(1);
        // Switching the pager to index 1 shows the album's second photo, with its counter and
        // caption.
        assertTrue(Screens.waitUntil(() -> Screens.texts(gallery).containsAll(java.util.Arrays.asList("2 of 2", "Boats at the pier")), 10000));
    }

    /** The album form opened from the albums list's "Create album". */
    private CreateEditAlbumActivity openNewAlbumForm(MyPhotosActivity photos) throws Exception {
        assertTrue(Screens.waitUntil(() -> clickable(photos, "Create album") != null, 10000));
        clickable(photos, "Create album").performClick();
        formIntent = Screens.waitFor(photos, CreateEditAlbumActivity.class.getName(), 10000);
        assertNotNull(formIntent);
        return Screens.launch(formIntent);
    }

    /**
     * Scans album ids 1 to 1099 in turn and returns the first album with exactly this title, or
     * null if none matches. An album with id 1100 or above is never found.
     */
    private static JSONObject findAlbum(ApiServer server, int ownerId, String title) {
        for (int id = 1; id < 1100; id++) {
            JSONObject album = server.album(ownerId, id);
            if (album != null && title.equals(album.optString("title"))) {
                return album;
            }
        }
        return null;
    }

    @Test
    public void aNewAlbumIsCreatedWithItsPrivacyAndShownInTheList() throws Exception {
        MyPhotosActivity photos = openPhotos();
        CreateEditAlbumActivity form = openNewAlbumForm(photos);
        ((EditText) form.findViewById(R.id.edit_title)).setText("Winter");
        ((EditText) form.findViewById(R.id.edit_description)).setText("Ice and snow");
        ((Spinner) form.findViewById(R.id.spinner_privacy_album)).setSelection(3);
        // Spinner position 3 is expected to save view privacy as only_me, while comment privacy
        // stays at all.
        shadowOf(form).clickMenuItem(R.id.id_done);
        // The form finishing marks the save as done, so the server is read only after it.
        assertTrue(Screens.waitUntil(form::isFinishing, 10000));
        JSONObject created = findAlbum(server, 1, "Winter");
        assertEquals("Ice and snow", created.optString("description"));
        assertEquals("only_me", created.optString("privacy_view"));
        assertEquals("all", created.optString("privacy_comment"));

        // After the form's result is relayed, the new title shows in the list and the albums
        // screen starts the album with the add_photos extra set.
        shadowOf(photos).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(Screens.waitUntil(() -> Screens.texts(photos).contains("Winter"), 10000));
        // the new album opens for photos to be added
        Intent album = Screens.waitFor(photos, PhotoAlbumActivity.class.getName(), 10000);
        assertTrue(album.getBooleanExtra("extra.add_photos", false));
    }

    @Test
    public void aTitleOfOneLetterIsRefused() throws Exception {
        CreateEditAlbumActivity form = openNewAlbumForm(openPhotos());
        ((EditText) form.findViewById(R.id.edit_title)).setText("W");
        shadowOf(form).clickMenuItem(R.id.id_done);
        Screens.idle();
        assertEquals(form.getString(R.string.error_enter_album_title), ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
        assertEquals(null, findAlbum(server, 1, "W"));
    }

    @Test
    public void anAlbumIsEditedFromItsMenu() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 3, 10000));
        shadowOf(album).clickMenuItem(R.id.edit_album);
        Intent intent = Screens.waitFor(album, CreateEditAlbumActivity.class.getName(), 10000);
        CreateEditAlbumActivity form = Screens.launch(intent);
        EditText title = form.findViewById(R.id.edit_title);
        // The form opened from the album's menu is prefilled with the current title.
        assertEquals("Lakeside", title.getText().toString());
        title.setText("Lakeside 2022");
        ((Spinner) form.findViewById(R.id.spinner_privacy_comment)).setSelection(1);
        shadowOf(form).clickMenuItem(R.id.id_done);
        assertTrue(Screens.waitUntil(form::isFinishing, 10000));
        assertEquals("Lakeside 2022", server.album(1, 1001).optString("title"));
        assertEquals("friends", server.album(1, 1001).optString("privacy_comment"));

        // The album header shows the new title only after the form's result is relayed.
        shadowOf(album).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        TextView header = album.findViewById(R.id.header_title);
        assertTrue(Screens.waitUntil(() -> "Lakeside 2022".equals(header.getText().toString()), 10000));
    }

    @Test
    public void anAlbumDeletedFromItsMenuLeavesTheList() throws Exception {
        MyPhotosActivity photos = openPhotos();
        assertTrue(Screens.waitUntil(() -> clickable(photos, "Lakeside") != null, 10000));
        clickable(photos, "Lakeside").performClick();
        Intent intent = Screens.waitFor(photos, PhotoAlbumActivity.class.getName(), 10000);
        PhotoAlbumActivity album = Screens.launch(intent);
        shadowOf(album).clickMenuItem(R.id.delete_album);
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        // Deleting goes through a confirm dialog. Afterwards, both album 1001 and its photo 101
        // are gone from the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        assertTrue(Screens.waitUntil(album::isFinishing, 10000));
        assertEquals(null, server.album(1, 1001));
        assertEquals(null, server.photo(1, 101));

        RecyclerView albums = photos.findViewById(R.id.albums_list);
        // Before the album screen's result is relayed, the albums list still has 3 rows. The relay
        // brings it down to 2.
        assertEquals(3, albums.getAdapter().getItemCount());
        shadowOf(photos).receiveResult(intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // the header row and the "All photos" row are left
        assertEquals(2, albums.getAdapter().getItemCount());
    }

    @Test
    public void anAlbumLoadsItsNextPageAtTheEndOfTheGrid() throws Exception {
        // Adds 55 photos to the album's existing 2, making 57.
        for (int i = 0; i < 55; i++) {
            server.addPhoto(1, 1001, "Wave " + i);
        }
        PhotoAlbumActivity album = openAlbum("Lakeside");
        // the header row and the first 50 photos, then the rest once the grid's end shows
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 51, 10000));
        list(album).scrollToPosition(50);
        // 58 is the header plus all 57 photos: the first 50, then the 7 that remained.
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 58, 10000));
    }

    @Test
    public void allPhotosShowTheUsersPhotosOfEveryAlbum() throws Exception {
        // A photo in album -15 (the saved photos) counts too. All photos lists the album's 2 plus
        // this one after the header, hence 4.
        server.addPhoto(1, -15, "Saved one");
        PhotoAlbumActivity album = openAlbum("All photos");
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 4, 10000));
    }

    @Test
    public void aFriendsPhotosTabShowsThePhotosTheFriendIsMarkedOn() throws Exception {
        FriendsActivity friends = openFromDrawer("Friends", FriendsActivity.class);
        waitForText(friends, "Boris Lind");
        clickable(friends, "Boris Lind").performClick();
        ProfileActivity profile = follow(friends, ProfileActivity.class);
        assertTrue(Screens.waitUntil(() -> profile.findViewById(R.id.profile_header_tab_photos).isShown(), 10000));
        profile.findViewById(R.id.profile_header_tab_photos).performClick();
        // The photos tab offers an entry labelled with the photos-with-user string, and it is
        // found by that text.
        String marked = profile.getString(R.string.label_photos_with_user);
        assertTrue(Screens.waitUntil(() -> clickable(profile, marked) != null, 10000));
        clickable(profile, marked).performClick();
        PhotoAlbumActivity album = follow(profile, PhotoAlbumActivity.class);
        // A count of 2 is the header plus the one photo the friend is marked on.
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 2, 10000));
        list(album).getChildAt(1).performClick();
        waitForText(follow(album, PhotoGalleryActivity.class), "Morning on the lake");
    }

    @Test
    public void theViewersMenuSetsTheAlbumCover() throws Exception {
        PhotoGalleryActivity gallery = openPhoto("Lakeside", 1);
        waitForText(gallery, "Boats at the pier");
        // The assert requires clickMenuItem to report the item as handled.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_make_cover));
        // Photo index 1 of the album is 102, which becomes the album's thumb_id.
        assertTrue(Screens.waitUntil(() -> server.album(1, 1001).optInt("thumb_id") == 102, 10000));
        assertTrue(Screens.waitUntil(() -> gallery.getString(R.string.label_photo_cover_set).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void theViewerSendsThePhotoToAFriend() throws Exception {
        PhotoGalleryActivity gallery = openPhoto("Lakeside", 0);
        waitForText(gallery, "Morning on the lake");
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_share_with_friend));
        Activity selection = follow(gallery, com.welvevik.vkfree.ui.MessagesSelectionActivity.class);
        // The selection screen and the chat reuse the row and chat helpers of the messaging tests.
        assertTrue(Screens.waitUntil(() -> MessagesTest.row(selection, "Clara Holm") != null, 30000));
        ChatTest.openChat(selection, "Clara Holm").findViewById(R.id.btn_post).performClick();
        // Message 5006 must go to peer 3 with exactly one attachment, "photo1_101".
        assertTrue(Screens.waitUntil(() -> server.message(5006) != null && server.message(5006).optInt("peer_id") == 3
                && "[\"photo1_101\"]".equals(server.message(5006).optJSONArray("attachments").toString()), 30000));
    }

    @Test
    public void aPhotoDeletedInTheViewerLeavesItsAlbum() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        PhotoGalleryActivity gallery = deleteTheFirstPhotoInTheViewer(album);
        // The viewer finishes after the delete, and photo 101 is gone from the server.
        assertTrue(Screens.waitUntil(gallery::isFinishing, 10000));
        assertEquals(null, server.photo(1, 101));
        // The grid drops to 2 (header and one photo) and the label turns singular.
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 2, 10000));
        waitForText(album, "1 photo");
    }

    @Test
    public void aPhotoTappedAfterADeletionOpensItself() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        deleteTheFirstPhotoInTheViewer(album);
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 2, 10000));
        // After the deletion, tapping child 1 must open the remaining photo. The viewer's position
        // extra indexes into the photo array passed with it.
        Screens.idle();
        list(album).getChildAt(1).performClick();
        Intent viewer = Screens.waitFor(album, PhotoGalleryActivity.class.getName(), 10000);
        com.vk.sdk.api.model.VKPhotoArray photos = viewer.getParcelableExtra("extra.PHOTOS");
        // With only photo 102 left, the photo at the passed position must be 102, not the deleted
        // 101.
        assertEquals(102, photos.get(viewer.getIntExtra("extra.POSITION", -1)).id);
    }

    /** Opens the album's first photo in the viewer and deletes it there through the menu. */
    private PhotoGalleryActivity deleteTheFirstPhotoInTheViewer(PhotoAlbumActivity album) throws Exception {
        // Waits for at least the header and one photo to be laid out.
        assertTrue(Screens.waitUntil(() -> list(album).getChildCount() > 1, 10000));
        list(album).getChildAt(1).performClick();
        PhotoGalleryActivity gallery = follow(album, PhotoGalleryActivity.class);
        waitForText(gallery, "Morning on the lake");
        // This helper only clicks delete. The callers check what happens after.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_delete));
        return gallery;
    }

    /** The photo's page, from the viewer's comments button. */
    private PhotoDetailsActivity openPhotoPage() throws Exception {
        PhotoGalleryActivity gallery = openPhoto("Lakeside", 0);
        waitForText(gallery, "Morning on the lake");
        gallery.findViewById(R.id.gallery_comments).performClick();
        return follow(gallery, PhotoDetailsActivity.class);
    }

    @Test
    public void thePhotosPageShowsItsCommentsWhichAreAddedEditedAndDeleted() throws Exception {
        PhotoDetailsActivity page = openPhotoPage();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "What a calm morning") != null, 10000));
        assertTrue(Screens.texts(page).containsAll(java.util.Arrays.asList("Boris Lind", "Morning on the lake")));
        ((EditText) page.findViewById(R.id.comment_text)).setText("Thank you");
        page.findViewById(R.id.send).performClick();
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Thank you") != null, 10000));
        // Sending raises the server's comment count from 1 to 2.
        assertEquals(2, server.photo(1, 101).getJSONObject("comments").getInt("count"));

        // the own comment's actions: reply, like, copy link, edit, delete
        WallTest.commentAction(page, "Thank you", 3);
        PostsTest.saveEdit(page, follow(page, com.welvevik.vkfree.ui.NewPostActivity.class), "Thank you, Boris");
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Thank you, Boris") != null, 10000));
        WallTest.commentAction(page, "Thank you, Boris", 4);
        // Answers the delete prompt. The count then returns to 1, and only the original comment
        // stays on screen.
        confirm();
        assertTrue(Screens.waitUntil(() -> server.photo(1, 101).optJSONObject("comments").optInt("count") == 1, 10000));
        assertTrue(Screens.waitUntil(() -> WallTest.comment(page, "Thank you, Boris") == null && WallTest.comment(page, "What a calm morning") != null, 10000));
    }

    @Test
    public void thePhotoIsLikedAndDeletedFromItsPage() throws Exception {
        PhotoDetailsActivity page = openPhotoPage();
        assertTrue(Screens.waitUntil(() -> page.findViewById(R.id.likes) != null
                && "1".equals(((TextView) page.findViewById(R.id.likes)).getText().toString()), 10000));
        page.findViewById(R.id.likes).performClick();
        assertTrue(Screens.waitUntil(() -> server.photo(1, 101).optJSONObject("likes").optInt("count") == 2, 10000));
        // The liked view opens the list of likers, started with TYPE set to photo.
        page.findViewById(R.id.liked).performClick();
        Intent likes = Screens.waitFor(page, "com.welvevik.vkfree.ui.LikesUserActivity", 10000);
        assertEquals("photo", likes.getStringExtra("com.welvevik.vkfree.ui.TYPE"));

        // The assert passes only once the options menu exists, contains the delete item and shows
        // it.
        assertTrue(Screens.waitUntil(() -> shadowOf(page).getOptionsMenu() != null && shadowOf(page).getOptionsMenu().findItem(R.id.more_delete) != null
                && shadowOf(page).getOptionsMenu().findItem(R.id.more_delete).isVisible(), 10000));
        assertTrue(shadowOf(page).clickMenuItem(R.id.more_delete));
        confirm();
        assertTrue(Screens.waitUntil(() -> server.photo(1, 101) == null && page.isFinishing(), 10000));
    }

    /** The news feed's photo with this id (a row's image tagged as a photo), or null. */
    static android.view.View feedPhoto(Activity screen, int photoId) {
        // Walks every view on the screen and returns the first one whose post-type tag is the
        // Integer 4 and whose param tag is a photo with this id.
        for (android.view.View view : Screens.views(screen)) {
            Object photo = view.getTag(R.id.view_type_post_param);
            if (Integer.valueOf(4).equals(view.getTag(R.id.view_type_post)) && photo instanceof com.vk.sdk.api.model.VKApiPhoto
                    && ((com.vk.sdk.api.model.VKApiPhoto) photo).id == photoId) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void aCommunitysPhotoInTheFeedIsSavedToTheUsersPhotos() throws Exception {
        // Photo 150 is expected in the main screen's feed.
        assertTrue(Screens.waitUntil(() -> feedPhoto(main, 150) != null, 10000));
        feedPhoto(main, 150).performClick();
        PhotoGalleryActivity gallery = follow(main, PhotoGalleryActivity.class);
        assertTrue(Screens.waitUntil(() -> shadowOf(gallery).getOptionsMenu() != null && shadowOf(gallery).getOptionsMenu().findItem(R.id.action_save_photo) != null
                && shadowOf(gallery).getOptionsMenu().findItem(R.id.action_save_photo).isVisible(), 10000));
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_save_photo));
        assertTrue(Screens.waitUntil(() -> gallery.getString(R.string.label_photo_copied).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // the copy is the user's, in the saved photos (-15)
        JSONObject copy = server.photo(1, 202);
        assertEquals("Sunrise over the club's jetty", copy.optString("text"));
        assertEquals(-15, copy.optInt("album_id"));
    }

    /** A picked file: a PNG's signature and header, of this size. */
    private Uri pickedPng(String name, int width, int height) throws Exception {
        // Writes 24 bytes to the cache folder: 16 fixed leading bytes, then width and height, each
        // as a 4-byte big-endian int. No pixel data follows.
        java.io.File file = new java.io.File(context.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), java.nio.ByteBuffer.allocate(24).put(new byte[]{(byte) 0x89, 'P', 'N', 'G',
                '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'}).putInt(width).putInt(height).array());
        return Uri.fromFile(file);
    }

    @Test
    public void photosPickedForAnAlbumAreUploadedIntoIt() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 3, 10000));
        album.findViewById(R.id.fabbutton).performClick();
        Intent pick = Screens.waitForNext(album, 10000);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick result carries both files in ClipData, the 640x480 one first and the 480x640
        // one second.
        ClipData picked = ClipData.newRawUri("", pickedPng("pier.png", 640, 480));
        picked.addItem(new ClipData.Item(pickedPng("dock.png", 480, 640)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, result);

        Intent upload = Screens.waitFor(album, EditAlbumPhotosActivity.class.getName(), 10000);
        assertNotNull(upload);
        EditAlbumPhotosActivity screen = Screens.launch(upload);
        assertTrue(Screens.waitUntil(screen::isFinishing, 10000));
        // The uploads get ids 202 and 203 in pick order. 202's width of 640 and 203's height of
        // 640 show that each file's own stated size reached the server.
        assertEquals(1001, server.photo(1, 202).optInt("album_id"));
        assertEquals(640, server.photo(1, 202).optInt("width"));
        assertEquals(640, server.photo(1, 203).optInt("height"));
        shadowOf(album).receiveResult(upload, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // After the upload screen's result is relayed, the grid holds the header plus 4 photos, so
        // 5 items.
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 5, 10000));
    }

    @Test
    public void theAlbumsPhotosGetNewDescriptions() throws Exception {
        PhotoAlbumActivity album = openAlbum("Lakeside");
        assertTrue(Screens.waitUntil(() -> list(album).getAdapter().getItemCount() == 3, 10000));
        assertTrue(shadowOf(album).clickMenuItem(R.id.edit_photos));
        Intent intent = Screens.waitFor(album, EditAlbumPhotosActivity.class.getName(), 10000);
        assertNotNull(intent);
        EditAlbumPhotosActivity edit = Screens.launch(intent);
        ViewGroup rows = edit.findViewById(R.id.list);
        // One editable row per photo in the album, 2 here, with no header row.
        assertTrue(Screens.waitUntil(() -> rows.getChildCount() == 2, 10000));
        EditText first = rows.getChildAt(0).findViewById(R.id.edit_description);
        assertEquals("Morning on the lake", first.getText().toString());
        first.setText("Lake at dawn");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.id_done));
        assertTrue(Screens.waitUntil(edit::isFinishing, 10000));
        assertEquals("Lake at dawn", server.photo(1, 101).optString("text"));
        // Only the edited description changes. The other photo keeps its text.
        assertEquals("Boats at the pier", server.photo(1, 102).optString("text"));
    }

    /** The device's media store as the gallery picker reads it: its photos, each in a folder (bucket). */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * An in-memory database, made when the provider object is built. Its table is added in
         * onCreate.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and queries the single images table with the caller's projection,
            // selection, arguments and order.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row's id to the given uri. Rows inserted into the empty table get
            // ids 1, 2 and 3 in order.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Reports no type, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery picker, which nothing opens: started by its intent, it hands back the photo picked in an album. */
    @Test
    public void theGalleryPickerListsTheDevicesAlbumsAndHandsBackThePickedPhoto() throws Exception {
        // Registered under the authority media, which is MediaStore's authority, so queries and
        // inserts on the external images uri reach this provider.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // Each row is bucket id, bucket name and date added. Camera gets 2 photos (rows 1 and 3)
        // and Lake gets 1 (row 2).
        Object[][] photos = {{1, "Camera", 100}, {2, "Lake", 300}, {1, "Camera", 200}};
        for (Object[] photo : photos) {
            ContentValues values = new ContentValues();
            values.put("bucket_id", (Integer) photo[0]);
            values.put("bucket_display_name", (String) photo[1]);
            values.put("date_added", (Integer) photo[2]);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // READ_MEDIA_IMAGES is granted before the picker is launched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GalleryPickerActivity picker = Screens.launch(new Intent(context, GalleryPickerActivity.class));
        GridView albums = (GridView) ((ViewGroup) picker.findViewById(R.id.fragment)).getChildAt(0);
        assertTrue(Screens.texts(picker).containsAll(java.util.List.of("Lake", "1 photo", "Camera", "2 photos")));

        // Position 1 of the album grid is expected to be Camera, whose grid then holds its 2
        // photos.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        Screens.idle();
        GridView camera = (GridView) ((ViewGroup) picker.findViewById(R.id.fragment)).getChildAt(0);
        assertEquals(2, camera.getCount());
        // Picking the first Camera item finishes the picker with RESULT_OK. The returned uri ends
        // in /3, the Camera photo added with date 200 rather than the one with 100.
        camera.performItemClick(camera.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/3", shadowOf(picker).getResultIntent().getData().toString());
    }
}
