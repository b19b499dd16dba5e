package helpers;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A screen's memory cache of decoded images by URL, bounded by their size in bytes.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /** Lets go of every image; the screen is going away. */
    public void destroy() {
        evictAll();
    }
}
