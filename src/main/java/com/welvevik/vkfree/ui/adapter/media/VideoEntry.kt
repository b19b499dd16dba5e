/*
 * Describes one video as an immutable record, holding the same bucket, id, time and path fields as
 * a photo plus an optional duration, and lets Android flatten it into a Parcel and rebuild it.
 */
package com.welvevik.vkfree.ui.adapter.media

import android.os.Parcel
import android.os.Parcelable

data class VideoEntry(
    val bucketId: Int,
    override val imageId: Int,
    val dateTaken: Long,
    override val path: String?,
    val thumbPath: String?,
    val imagePath: String?,
    val duration: Int?
) : Entry, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(bucketId)
        out.writeInt(imageId)
        out.writeLong(dateTaken)
        out.writeString(path)
        out.writeString(thumbPath)
        out.writeString(imagePath)
        // Parcel has no nullable int, so a flag comes first: a null duration writes just 0, while
        // a duration of 42 writes 1 and then 42.
        if (duration == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(duration)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VideoEntry> = VideoEntryCreator()
    }

    class VideoEntryCreator : Parcelable.Creator<VideoEntry> {
        override fun createFromParcel(parcel: Parcel): VideoEntry {
            // Kotlin evaluates arguments left to right, so the duration flag is read only after
            // the three strings, and the value is read only if the flag is non-zero.
            val entry = VideoEntry(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )

            return entry
        }

        override fun newArray(size: Int): Array<VideoEntry?> {
            return arrayOfNulls(size)
        }
    }
}
