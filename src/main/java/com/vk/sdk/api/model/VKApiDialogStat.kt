/*
 * Models one dialog statistics entry as four ints, built from a positional JSON array or restored
 * from a Parcel. writeToParcel and the Parcel constructor must keep the same field order (id,
 * time, type, words count), or values land in the wrong fields.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONArray
import org.json.JSONException

class VKApiDialogStat : Parcelable {

    var id: Int = 0
    var time: Int = 0
    var type: Int = 0
    var wordsCount: Int = 0

    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(time)
        parcel.writeInt(type)
        parcel.writeInt(wordsCount)
    }

    // A stat entry is encoded as [id, time, type, words count]
    @Throws(JSONException::class)
    constructor(array: JSONArray?) {
        // Positions are fixed: index 0 is id, 1 time, 2 type and 3 words count, so [5, 100, 1, 12]
        // gives id 5 and wordsCount 12. Each element must already be an Int.
        id = array?.get(0) as Int
        time = array!!.get(1) as Int
        type = array.get(2) as Int
        wordsCount = array.get(3) as Int
    }

    constructor(parcel: Parcel) {
        id = parcel.readInt()
        time = parcel.readInt()
        type = parcel.readInt()
        wordsCount = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiDialogStat> {
        override fun createFromParcel(parcel: Parcel): VKApiDialogStat {
            return VKApiDialogStat(parcel)
        }

        override fun newArray(size: Int): Array<VKApiDialogStat?> {
            return arrayOfNulls(size)
        }
    }


}
