/*
 * Shows one photo or document image full screen, with download, share and share-with-friend
 * actions. onActivityCreated reads the attachment from "arg.photo", keeps its original image URL
 * for the menu actions, and loads a display URL into photoView. Because setLoading is overridden,
 * loading appears as an inline view rather than the base dialog. Sharing downloads the original on
 * a background task and passes a content URI to a chooser. Subclasses supply the layout, which
 * must contain touch_image and may contain loading.
 */
package app.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.PhotoGalleryActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKAttachments;

import api.IntentFactory;
import download.FileDownloadTask;
import net.ApiRequest;
import image.ImageLoadListener;
import util.Logger;
import util.PhotoUrlUtils;

import java.io.File;

public abstract class BasePhotoFragment extends BaseFragment {

    protected ImageView photoView;
    protected String imageUrl;
    protected VKAttachments.VKDrawableAttachment attachment;
    /**
     * False between onStart and onStop, and true otherwise, including before the first start.
     */
    boolean resumed = true;
    private View rootView;
    private View loadingView;

    private void downloadPhoto(String url) {
        // Queues the file with the system download manager into this app's external Downloads
        // directory under the fixed name photo.jpg, with a notification shown when it completes.
        DownloadManager downloadManager = (DownloadManager) TheApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle("photo.jpg");
        req.setDescription("");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalFilesDir(TheApp.getContext(), Environment.DIRECTORY_DOWNLOADS, "photo.jpg");

        downloadManager.enqueue(req);
    }

    /**
     * Blocks while the file downloads, so it has to run off the main thread, as ShareImageTask
     * does. The authority is the package name plus ".provider", which has to match a FileProvider
     * declared for the app.
     */
    public static Uri getShareUri(String url, String fileName) {
        File output = new File(TheApp.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        FileDownloadTask downloader = new FileDownloadTask(url, "image/jpeg", output, true);
        output = downloader.call();
        Uri extraStreamUri = FileProvider.getUriForFile(TheApp.getContext(), TheApp.getContext().getPackageName() + ".provider", output);
        return extraStreamUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu holds the download and share actions handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        loadingView = rootView.findViewById(R.id.loading);
        photoView = (ImageView) rootView.findViewById(R.id.touch_image);
        // Taps on the photo toggle the gallery controls, but only when the host is a
        // PhotoGalleryActivity.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof PhotoGalleryActivity) {
                    ((PhotoGalleryActivity) activity).toggleControls();
                }
            }
        });
        return rootView;
    }

    protected void readArguments(Bundle args) {
        // Must set attachment before resolveImageUrl runs in onActivityCreated. Subclasses
        // override this to read further arguments.
        attachment = (VKAttachments.VKDrawableAttachment) args.getParcelable("arg.photo");
    }

    protected void loadImage(String photoUrl) {
        // Calls the overridden setLoading, so the inline loading view stays visible until either
        // listener callback hides it.
        setLoading(true);
        getImageLoader().load(photoUrl, photoView, 0, new ImageLoadListener() {
            @Override
            public void onLoadFailed(Object id, Exception e) {
                onImageLoadFailed();
            }

            @Override
            public void onLoadComplete(Object id, Drawable resource) {
                onImageLoaded();
            }
        }, ImageView.ScaleType.FIT_CENTER);

    }

    protected void onImageLoadFailed() {
        setLoading(false);
    }

    protected void onImageLoaded() {
        setLoading(false);
    }

    protected String resolveImageUrl(VKAttachments.VKDrawableAttachment item) {
        // imageUrl always holds the original image, used for download and share. For
        // non-documents, the returned display URL comes from PhotoUrlUtils and can differ from it.
        imageUrl = item.getOriginalDrawable();
        if (item instanceof VKApiDocument) {
            return item.getOriginalDrawable();
        }
        return PhotoUrlUtils.getPhotoUrl(item);
    }

    protected void showErrorToast(int errorResId) {
        Activity a = getActivity();
        if (a != null) {
            Toast.makeText(a, getString(errorResId), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                // Both download and share act on imageUrl, the original image set by
                // resolveImageUrl.
                downloadPhoto(imageUrl);
                return true;
            case R.id.action_share:
                new ShareImageTask().execute(imageUrl);
                return true;
            case R.id.action_share_with_friend:
                try {
                    startActivity(IntentFactory.createShareWithFriendIntent(attachment));
                } catch (IllegalStateException e) {
                    // ignore
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = true;
    }

    @Override
    public void onRequestFailed(final String command, final ExceptionWithErrorCode ex, final ApiRequest request) {
        // setLoading here only hides the inline view, so the progress dialog is hidden explicitly
        // before the base failure handling runs.
        hideProgressDialog();
        super.onRequestFailed(command, ex, request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        readArguments(args);
        setHasOptionsMenu(true);
        String photoUrl = resolveImageUrl(attachment);
        loadImage(photoUrl);
    }

    @Override
    protected void setLoading(boolean loading) {
        // Replaces the base progress dialog with the inline view, which hides with GONE. The base
        // onRequestError's setLoading(false) therefore only hides this view.
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private class ShareImageTask extends AsyncTask<String, Void, Uri> {
        @Override
        protected void onPreExecute() {
            // showLoading bypasses the overridden setLoading and shows the base progress dialog
            // for the length of the share download.
            showLoading();
        }

        @Override
        protected Uri doInBackground(String... params) {
            try {
                String url = params[0];
                // The timestamp gives each share its own file name, so a file from an earlier
                // share is not overwritten.
                Uri uri = getShareUri(url, "share" + System.currentTimeMillis() + ".jpg");
                return uri;
            } catch (Throwable t) {
                Logger.error(32, t);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Uri uri) {
            hideProgressDialog();
            // A null URI from a failed download, or an exception while building the intent, ends
            // in the error toast.
            if (uri != null) {
                try {
                    Intent output = new Intent(Intent.ACTION_SEND, uri);
                    output.setType("image/jpeg");
                    output.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the file through the content URI.
                    output.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(output, getText(R.string.action_share));
                    startActivityForResult(chooserIntent, 307);
                    return;
                } catch (Throwable t) {
                    Logger.error(32, t);
                }
            }
            showErrorToast(R.string.error_image_share);
        }
    }

}
