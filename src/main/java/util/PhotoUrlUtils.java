package util;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;

/**
 * Picks the size of a photo to show full screen: the smallest of the API's sizes that covers the
 * screen's longer side, so small screens do not load the largest original.
 */
public final class PhotoUrlUtils {

    private PhotoUrlUtils() {
    }

    /**
     * For a photo, the URL of the size that fits the screen (see sizeTypeFor); for any other
     * attachment, or a photo without sizes, its original image.
     */
    public static String getPhotoUrl(VKAttachments.VKDrawableAttachment item) {
        if (item instanceof VKApiPhoto) {
            VKApiPhoto photo = (VKApiPhoto) item;
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            String url = photo.src != null ? photo.src.getImageUrlByTypeEqualOrLowerThan(sizeTypeFor(longSide)) : null;
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return item.getOriginalDrawable();
    }

    /**
     * The API's size letter for a screen whose longer side is longSide pixels: x is up to 604 px,
     * y up to 807, z up to 1080, w up to 2560.
     */
    static char sizeTypeFor(int longSide) {
        if (longSide <= 604) {
            return 'x';
        }
        if (longSide <= 807) {
            return 'y';
        }
        if (longSide <= 1080) {
            return 'z';
        }
        return 'w';
    }
}
