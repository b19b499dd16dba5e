package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams and cursors without throwing, and resolving content Uris to file paths and
 * display names.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream or cursor; null and a failing close are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
            // nothing to do: the resource is gone either way
        }
    }

    /**
     * Closes the cursor unless it is null or already closed.
     */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            closeQuietly(cursor);
        }
    }

    /**
     * The local file path behind the Uri: the path of a file Uri, or the media data column of a
     * content Uri. Null when the Uri is null or the provider has no file for it.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return queryString(context, uri, MediaStore.MediaColumns.DATA, null, null);
        }
        return null;
    }

    /**
     * The display name the provider gives the content Uri ("photo.jpg"), or the last path segment
     * when it gives none. selection and selectionArgs narrow the query as in ContentResolver.query.
     */
    public static String getFileName(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            name = queryString(context, uri, OpenableColumns.DISPLAY_NAME, selection, selectionArgs);
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    private static String queryString(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // providers without the column or without read permission answer with an exception
            return null;
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }
}
