/*
 * Shows one photo with a menu to "set as", delete it, make it the album cover or copy it to the
 * user's album. readArguments reads the album and edit flag, and onCreateOptionsMenu shows each
 * action according to who owns the photo and album. Each network action shows loading and keeps
 * its request tag; showResult compares incoming tags with them to choose the toast and broadcast,
 * and passes other tags to the base class. "Set as" runs ShareImageTask, which builds a content
 * Uri off the main thread and then opens a chooser.
 */
package app.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKAttachments;

import api.ApiRequests;
import util.Logger;

public class PhotoGalleryFragment extends BasePhotoFragment {

    /**
     * Read in readArguments; the album may be null when the photo is not shown from an album.
     */
    private VKApiPhotoAlbum album;
    private boolean canEdit;

    /**
     * Tags of the requests in flight, compared in showResult; each stays null until its action
     * runs.
     */
    private String coverRequestId;
    private String copyRequestId;
    private String deleteRequestId;

    /**
     * Turns the image URL into a shareable content Uri in the background, then offers it to apps
     * that accept ACTION_ATTACH_DATA.
     */
    private class ShareImageTask extends AsyncTask<String, Void, Uri> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Uri doInBackground(String... params) {
            Uri contentUri = null;
            try {
                // The file name carries the current time in milliseconds.
                contentUri = getShareUri(params[0], "share" + System.currentTimeMillis() + ".jpg");
            } catch (final Throwable e) {
                Logger.error(32, e);
            }
            return contentUri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            hideProgressDialog();

            // A successful chooser start returns early; a null Uri or a failure to start both fall
            // through to the error toast.
            if (uri != null) {
                try {
                    Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAs.putExtra(Intent.EXTRA_STREAM, uri);
                    setAs.setDataAndType(uri, "image/jpeg");
                    setAs.putExtra("mimeType", "image/jpeg");
                    // The grant lets the chosen app read the content Uri.
                    setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(setAs, getText(R.string.action_set_as));
                    startActivityForResult(chooser, 307);
                    return;
                } catch (Throwable e) {
                    Logger.error(32, e);
                }
            }

            showErrorToast(R.string.error_image_set_as);
        }
    }

    public static PhotoGalleryFragment newInstance(VKAttachments.VKDrawableAttachment attachment, VKApiPhotoAlbum album, boolean canEdit) {
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        Bundle args = new Bundle();
        Logger.trace("PhotoGalleryZoomableFragment newInstance()");
        args.putParcelable("arg.photo", attachment);
        args.putParcelable("arg.album", album);
        args.putBoolean("arg.can_edit", canEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_zoomable_photo_gallery;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo, menu);
        // Delete shows when canEdit is set or the photo belongs to the current user; make cover
        // needs an album with a positive id owned by the current user; save shows only for other
        // users' photos.
        boolean albumDelete = canEdit;
        boolean makeCover = album != null && album.getId() > 0 && ApiRequests.getInstance().isCurrentUser(album.owner_id);
        boolean saveToAlbum = false;
        if (attachment instanceof VKApiPhoto) {
            VKApiPhoto photo = (VKApiPhoto) attachment;
            if (ApiRequests.getInstance().isCurrentUser(photo.owner_id)) {
                albumDelete = true;
            }
            saveToAlbum = attachment != null && !ApiRequests.getInstance().isCurrentUser(photo.owner_id);
        }

        menu.findItem(R.id.action_make_cover).setVisible(makeCover);
        menu.findItem(R.id.action_save_photo).setVisible(saveToAlbum);
        menu.findItem(R.id.action_delete).setVisible(albumDelete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void readArguments(Bundle arguments) {
        super.readArguments(arguments);
        album = arguments.getParcelable("arg.album");
        canEdit = arguments.getBoolean("arg.can_edit");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_set_as: {
                // imageUrl comes from the base class and is passed as the task's single parameter.
                new ShareImageTask().execute(imageUrl);
                return true;
            }
            case R.id.action_delete:
                if (attachment instanceof VKApiPhoto) {
                    showLoading();
                    VKApiPhoto photo = (VKApiPhoto) attachment;
                    deleteRequestId = ApiRequests.deletePhoto(photo.owner_id, photo.id, commandReceiver);
                }
                return true;
            case R.id.action_make_cover:
                if (attachment instanceof VKApiPhoto) {
                    showLoading();
                    // This item is visible only when album is non-null, so album can be
                    // dereferenced here.
                    coverRequestId = ApiRequests.setAlbumCover(album.owner_id, album.id, ((VKApiPhoto) attachment).id, commandReceiver);
                }
                return true;
            case R.id.action_save_photo:
                if (attachment instanceof VKApiPhoto) {
                    showLoading();
                    VKApiPhoto photo = (VKApiPhoto) attachment;
                    copyRequestId = ApiRequests.copyPhoto(photo.owner_id, photo.id, photo.access_key, commandReceiver);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showResult(String reqTag, Object data) {
        if (TextUtils.equals(coverRequestId, reqTag)) {
            hideProgressDialog();
            // The broadcast carries the photo so other screens can update the album cover.
            Intent intent = new Intent("com.welvevik.vkfree.ALBUM_COVER_CHANGED");
            intent.putExtra("com.welvevik.vkfree.EXTRA_PHOTO", attachment);
            LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
            FragmentActivity activity = getActivity();
            // The activity may be gone when the reply arrives, in which case the toast is skipped.
            if (activity != null) {
                Toast.makeText(activity, TheApp.getContext().getString(R.string.label_photo_cover_set), Toast.LENGTH_SHORT).show();
            }

        } else if (TextUtils.equals(copyRequestId, reqTag)) {
            hideProgressDialog();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, TheApp.getContext().getString(R.string.label_photo_copied), Toast.LENGTH_SHORT).show();
            }

        } else if (TextUtils.equals(deleteRequestId, reqTag)) {
            hideProgressDialog();
            Intent intent = new Intent("com.welvevik.vkfree.PHOTO_DELETED");
            intent.putExtra("com.welvevik.vkfree.EXTRA_PHOTO", attachment);
            LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, TheApp.getContext().getString(R.string.label_photo_deleted), Toast.LENGTH_SHORT).show();
            }
            // After a delete the viewer closes, since the photo no longer exists.
            finishActivity();

        } else {
            super.showResult(reqTag, data);
        }
    }
}
