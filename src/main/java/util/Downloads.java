package util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiVideo;

/**
 * Saves a document or a video into the app's Downloads folder through the system's download
 * manager, which shows a notification when the file is there.
 */
public final class Downloads {

    private Downloads() {
    }

    public static long downloadDocument(Context context, VKApiDocument document) {
        return download(context, Uri.parse(document.url), document.title);
    }

    /** The video's file at videoUri (the quality being played), named after the video. */
    public static long downloadVideo(Context context, VKApiVideo video, Uri videoUri) {
        return download(context, videoUri, video.title + ".mp4");
    }

    private static long download(Context context, Uri uri, String fileName) {
        String name = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
