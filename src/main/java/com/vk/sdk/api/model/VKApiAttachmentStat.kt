/*
 * Holds an attachment count, an id and an optional next_from cursor, built from JSON or restored
 * from a Parcel, whose field order is count, nextFrom, id in both directions.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VKApiAttachmentStat() : Parcelable {

    var count: Int = 0
    var id: Int = 0
    var nextFrom: String? = null

    constructor(count: Int, id: Int) : this() {
        this.count = count
        this.id = id
    }

    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        nextFrom = parcel.readString()
        id = parcel.readInt();
    }

    /**
     * Needs a non-null object whose "count" is an Int, or a cast or the !! throws; "id" stays 0
     * when absent and "next_from" stays null when absent.
     */
    constructor(jsonObject: JSONObject?) : this() {
        count = jsonObject?.opt("count") as Int
        if (jsonObject!!.has("id")) {
            id = jsonObject.opt("id") as Int
        }
        nextFrom = jsonObject.opt("next_from") as String?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(count)
            writeString(nextFrom)
            writeInt(id)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VKApiAttachmentStat> {
        override fun createFromParcel(parcel: Parcel): VKApiAttachmentStat {
            return VKApiAttachmentStat(parcel)
        }

        override fun newArray(size: Int): Array<VKApiAttachmentStat?> {
            return arrayOfNulls(size)
        }
    }
}
