package util;

import android.text.TextUtils;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;

/**
 * Picks which of an attachment's image URLs to show where a preview is wanted.
 */
public final class UrlResolver {

    /** The photo size type of a preview: up to 604 px on the longer side. */
    private static final char PREVIEW_SIZE = 'x';

    private UrlResolver() {
    }

    /**
     * A photo's preview is its size 'x' (or the nearest smaller one); other attachments have one
     * image only, their original. Null when the attachment has no image URL.
     */
    public static String getPreviewUrl(VKAttachments.VKDrawableAttachment attachment) {
        if (attachment instanceof VKApiPhoto) {
            VKApiPhoto photo = (VKApiPhoto) attachment;
            String url = photo.src != null ? photo.src.getImageUrlByTypeEqualOrLowerThan(PREVIEW_SIZE) : null;
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return attachment.getOriginalDrawable();
    }
}
