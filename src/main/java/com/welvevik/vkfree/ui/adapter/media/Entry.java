package com.welvevik.vkfree.ui.adapter.media;

import android.os.Parcelable;

/**
 * Parcelable list entry exposing a type code and a path.
 */
public interface Entry extends Parcelable {
    int getType();

    String getPath();
}
