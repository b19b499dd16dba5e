package com.welvevik.vkfree.ui.adapter.media;

import android.os.Parcelable;

/**
 * Parcelable list entry exposing an image id and a path.
 */
public interface Entry extends Parcelable {
    int getImageId();

    String getPath();
}
