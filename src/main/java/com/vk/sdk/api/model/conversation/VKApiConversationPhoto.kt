/*
 * Holds a conversation avatar as three URLs of increasing size, read from JSON or sent through a
 * parcel. Parcels store the three strings in the order photo_50, photo_100, photo_200.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class VKApiConversationPhoto(
    /**
     * — URL of the small multi-talk avatar
     */
    val photo_50: String? = null,

    /**
     * — URL of the medium multi-talk avatar
     */
    val photo_100: String? = null,

    /**
     * — URL of the large multi-talk avatar
     */
    val photo_200: String? = null
) : Parcelable {
    /**
     * This order must match the reads in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(photo_50)
        dest.writeString(photo_100)
        dest.writeString(photo_200)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationPhoto> {
        @JvmStatic
        fun parse(`object`: JSONObject?): VKApiConversationPhoto? {
            if (`object` == null) return null
            return VKApiConversationPhoto(
                `object`.optString("photo_50"),
                `object`.optString("photo_100"),
                `object`.optString("photo_200"))
        }

        override fun createFromParcel(parcel: Parcel): VKApiConversationPhoto {
            return VKApiConversationPhoto(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationPhoto?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Reads the three URLs in the order they were written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

}
