package api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.LoginActivity;
import com.welvevik.vkfree.ui.PhotoGalleryActivity;
import com.welvevik.vkfree.ui.WebActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

/**
 * Builds the intent of each screen with the extras that screen reads. Screens are named by class
 * name, so a screen can be asked for wherever it is declared in the manifest.
 */
public class IntentFactory {
    private static final String UI = "com.welvevik.vkfree.ui.";

    private static Intent screen(String name) {
        return new Intent().setClassName(TheApp.getContext(), UI + name);
    }

    /** The main screen, the news feed. */
    public static Intent createMainIntent() {
        return screen("NewsActivity");
    }

    /** The PIN check in front of a stored account. */
    public static Intent createAccountIntent() {
        return screen("StartActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 0);
    }

    /** The PIN check that BaseActivity puts in front of a screen. */
    public static Intent createVerifyPinIntent() {
        return screen("StartActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 4);
    }

    public static Intent createLoginIntent() {
        return new Intent(TheApp.getContext(), LoginActivity.class);
    }

    /** Shows a message in a dialog over the current screen. */
    public static Intent createMessageIntent(String title, String message) {
        return new Intent(TheApp.getContext(), ErrorActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_MESSAGE", message);
    }

    public static Intent createErrorIntent(String title, String message) {
        return createMessageIntent(title, message);
    }

    /** Shows the error's title and message as ErrorActivity builds them. */
    public static Intent createExceptionIntent(ExceptionWithErrorCode error) {
        return new Intent(TheApp.getContext(), ErrorActivity.class).putExtra("arg.EXTRA_ERROR", error);
    }

    public static Intent createWebLoginIntent(String title, String url, boolean hasOverview, boolean noLogin) {
        return new Intent(TheApp.getContext(), WebActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url)
                .putExtra("arg.EXTRA_HAS_OVERVIEW", hasOverview)
                .putExtra("arg.EXTRA_NO_LOGIN", noLogin);
    }

    /** A web page in the app's web screen, with the toolbar in the screen's colour. */
    public static Intent createWebIntent(Context context, String title, String url, int color) {
        return new Intent(context, WebActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url)
                .putExtra("arg.EXTRA_COLOR", color);
    }

    public static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createTermsIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vk.ru/terms"));
    }

    public static Intent createPrivacyPolicyIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vk.ru/privacy"));
    }

    public static Intent createShowAllAppsIntent(boolean selectMode) {
        return screen("AppsActivity").putExtra("extra.SELECT_MODE", selectMode);
    }

    public static Intent createDocumentIntent(Context context, String title, String url, int color) {
        return new Intent().setClassName(context, UI + "DocumentActivity")
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url)
                .putExtra("arg.EXTRA_COLOR", color);
    }

    public static Intent createShareWithFriendIntent(VKAttachments.VKDrawableAttachment attachment) {
        return screen("MessagesSelectionActivity").putExtra("extra.TYPE", 1).putExtra("extra.ATTACHMENT", attachment);
    }

    public static Intent getUserProfileIntent(VKApiUser user) {
        return screen("ProfileActivity").putExtra("extra.USER_ID", user.id);
    }

    public static Intent getPhotoDetailsIntent(VKApiPhoto photo) {
        return screen("PhotoDetailsActivity").putExtra("extra.PHOTO", photo);
    }

    /** The photo viewer over the given photos, opened at position. */
    public static Intent getPhotoViewerIntent(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position) {
        return new Intent(TheApp.getContext(), PhotoGalleryActivity.class)
                .putExtra("extra.PHOTOS", photos)
                .putExtra("extra.ALBUM", album)
                .putExtra("extra.PHOTO", photo)
                .putExtra("extra.POSITION", position);
    }

    public static Intent viewAlbumPhotos(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position, boolean canEdit) {
        return getPhotoViewerIntent(photos, album, photo, position).putExtra("extra.EXTRA_CAN_EDIT", canEdit);
    }

    public static Intent viewPeerPhotos(VKPhotoArray photos, VKApiPhoto photo, int peerId, String nextFrom, int position, boolean canEdit) {
        return viewAlbumPhotos(photos, null, photo, position, canEdit)
                .putExtra("arg.peer_id", peerId)
                .putExtra("arg.start_from", nextFrom);
    }

    /** The photo's own page, by its string id (photo<owner>_<id>). */
    public static Intent viewPhoto(String photoId) {
        return screen("PhotoDetailsActivity").putExtra("extra.PHOTO_ID", photoId);
    }

    /** The same page by "<owner>_<id>". */
    public static Intent getPhotoIntent(String ownerAndId) {
        return viewPhoto("photo" + ownerAndId);
    }

    public static Intent editAlbum(VKApiPhotoAlbum album, int groupId) {
        return screen("CreateEditAlbumActivity").putExtra("extra.album", album).putExtra("extra.group_id", groupId);
    }

    public static Intent editPhotos(VKApiPhotoAlbum album, ArrayList<String> paths) {
        return screen("EditAlbumPhotosActivity").putExtra("extra.album", album).putExtra("extra.paths", paths);
    }
}
