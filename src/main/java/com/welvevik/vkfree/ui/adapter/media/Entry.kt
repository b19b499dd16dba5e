package com.welvevik.vkfree.ui.adapter.media

import android.os.Parcelable

/**
 * Parcelable list entry exposing an image id and a path.
 */
interface Entry : Parcelable {
    val imageId: Int

    val path: String?
}
