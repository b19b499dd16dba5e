package image;

import android.graphics.drawable.Drawable;

/**
 * Told how one image load ended. id is what was loaded (the URL).
 */
public interface ImageLoadListener {

    void onLoadFailed(Object id, Exception e);

    void onLoadComplete(Object id, Drawable resource);
}
