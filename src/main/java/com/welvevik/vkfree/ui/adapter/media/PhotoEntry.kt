/*
 * Describes one photo as an immutable record with its bucket, id, capture time and file paths, and
 * lets Android flatten it into a Parcel and rebuild it.
 */
package com.welvevik.vkfree.ui.adapter.media

import android.os.Parcel
import android.os.Parcelable

data class PhotoEntry(
    val bucketId: Int,
    override val imageId: Int,
    val dateTaken: Long,
    override val path: String?,
    val thumbPath: String?,
    val imagePath: String?
) : Entry, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes fields in constructor order: ints, then the long, then the three nullable strings.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(bucketId)
        out.writeInt(imageId)
        out.writeLong(dateTaken)
        out.writeString(path)
        out.writeString(thumbPath)
        out.writeString(imagePath)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static Java field, where Android looks for it when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEntry> = PhotoEntryCreator()
    }

    class PhotoEntryCreator : Parcelable.Creator<PhotoEntry> {
        override fun createFromParcel(parcel: Parcel): PhotoEntry {
            // Reads each value in write order, so the arguments land on the matching constructor
            // parameters.
            return PhotoEntry(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PhotoEntry?> {
            return arrayOfNulls(size)
        }
    }
}
