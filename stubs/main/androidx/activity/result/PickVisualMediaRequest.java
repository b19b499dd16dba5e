// Stand-in for androidx.activity.result.PickVisualMediaRequest of androidx.activity 1.6, which the
// build can't take (activity 1.6 needs core 1.8, whose resources Debian's aapt can't link); the
// build has activity 1.2.4, which lacks it. Only the members the app and the pick contract use.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * What a photo pick asks for: the kind of media to offer.
 */
public final class PickVisualMediaRequest {

    private final ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;

    private PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    /**
     * Builds a request; the media type defaults to images, the only type stood in for here.
     */
    public static final class Builder {
        private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
                ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            if (mediaType == null) {
                throw new NullPointerException("mediaType");
            }
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest(mediaType);
        }
    }
}
