package app.newsfeed;

import android.widget.ImageView;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;

/**
 * The screen side of an owner's photo album list.
 */
public interface AlbumsOwner {

    /** What the album list reports to its screen. */
    interface AlbumsListener {

        /** An album was tapped; thumb is its cover view, for the opening transition. */
        void onAlbumClick(VKApiPhotoAlbum album, ImageView thumb);

        /** The photo at idx of a special album's strip was tapped. */
        void onPhotoClick(VKApiPhotoAlbum album, VKApiPhoto photo, int idx, ImageView thumb);

        /**
         * The list's "create album" button was tapped. Named as the host's FAB call
         * (BookmarkListFragment.onPlaybackStarted), since the album list does the same for both.
         */
        void onPlaybackStarted();
    }
}
