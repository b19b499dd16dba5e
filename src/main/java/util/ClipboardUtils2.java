package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Small device helpers: the clipboard, installed apps, today's date, and the local image files
 * picked for attachments and wallpapers (temporary copies, decoded previews, kept files).
 */
public final class ClipboardUtils2 {

    private static final String WALLPAPER_DIR = "wallpapers";

    private ClipboardUtils2() {
    }

    /**
     * Puts the text on the clipboard and says so in a toast. Empty text is ignored.
     */
    public static void copyToClipboard(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.label_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /** Whether a package with this name is installed on the device. */
    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            TheApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Today at 00:00:00.000 local time, so every call on one day gives the same instant. */
    public static Calendar getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /**
     * A new, not yet existing file path in the app's cache directory, or null when the directory
     * can't be had.
     */
    public static String createTempFilePath(Context context) {
        File dir = context.getCacheDir();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        try {
            File file = File.createTempFile("pick_", ".tmp", dir);
            return file.getPath();
        } catch (IOException e) {
            Logger.exception(32, e);
            return null;
        }
    }

    /** Copies what the Uri points at into the file; false when it can't be read or written. */
    public static boolean copyUriToFile(Uri uri, File file) {
        if (uri == null || file == null) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = TheApp.getAppContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException | SecurityException e) {
            Logger.exception(32, e);
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Decodes the image file at the given width, keeping its proportions. With applyOrientation
     * the photo's EXIF rotation is applied. Null when the file is not an image.
     */
    public static Bitmap decodeBitmap(String path, int width, boolean applyOrientation) {
        BitmapFactory.Options bounds = readBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0) {
            return null;
        }
        Bitmap bitmap = decodeSampled(path, bounds, width, 1);
        if (bitmap == null) {
            return null;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        if (bitmap.getWidth() != width) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return applyOrientation ? rotate(bitmap, readRotation(path)) : bitmap;
    }

    /**
     * Decodes the image file as a square thumbnail of size by size pixels, cut from its centre.
     * With applyOrientation the photo's EXIF rotation is applied. Null when the file is not an
     * image.
     */
    public static Bitmap decodeThumbnail(String path, int size, boolean applyOrientation) {
        BitmapFactory.Options bounds = readBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || size <= 0) {
            return null;
        }
        Bitmap bitmap = decodeSampled(path, bounds, size, size);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        Matrix matrix = new Matrix();
        float scale = size / (float) side;
        matrix.postScale(scale, scale);
        if (applyOrientation) {
            matrix.postRotate(readRotation(path));
        }
        Bitmap thumb = Bitmap.createBitmap(bitmap, x, y, side, side, matrix, true);
        if (thumb != bitmap) {
            bitmap.recycle();
        }
        return thumb;
    }

    /**
     * Turns a picked temporary copy into the kept wallpaper file for the key (a chat id; empty for
     * the default wallpaper): an image is re-encoded as JPEG no larger than the screen (with
     * applyOrientation, upright), anything else is moved as it is. The temporary copy is deleted.
     * Returns the kept file, or the original file when it could not be written.
     */
    public static File processFile(File file, boolean applyOrientation, String key) {
        Context context = TheApp.getAppContext();
        File dir = new File(context.getFilesDir(), WALLPAPER_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return file;
        }
        String name = "wallpaper_" + (TextUtils.isEmpty(key) ? "default" : key) + ".jpg";
        File target = new File(dir, name);

        int maxSide = Math.max(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight());
        Bitmap bitmap = null;
        BitmapFactory.Options bounds = readBounds(file.getPath());
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            int limit = maxSide > 0 ? maxSide : Math.max(bounds.outWidth, bounds.outHeight);
            boolean wide = bounds.outWidth >= bounds.outHeight;
            bitmap = decodeSampled(file.getPath(), bounds, wide ? limit : 1, wide ? 1 : limit);
            if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > limit) {
                float scale = limit / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        }
        if (bitmap != null) {
            if (applyOrientation) {
                bitmap = rotate(bitmap, readRotation(file.getPath()));
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Logger.exception(32, e);
                return file;
            } finally {
                IoUtils.closeQuietly(out);
                bitmap.recycle();
            }
            file.delete();
            return target;
        }
        if (target.exists()) {
            target.delete();
        }
        return file.renameTo(target) ? target : file;
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    /**
     * Decodes with the largest power-of-two sample that keeps the width at least minWidth and
     * the height at least minHeight.
     */
    private static Bitmap decodeSampled(String path, BitmapFactory.Options bounds, int minWidth, int minHeight) {
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= minWidth && bounds.outHeight / (sample * 2) >= minHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int readRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** The time relative to now ("5 minutes ago"), to the resolution, in the style's fields (DateUtils flags). */
    public static CharSequence formatDate(long millis, int style, long minResolution) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), minResolution, style);
    }
}
