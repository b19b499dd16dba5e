/*
 * Collects dialog statistics: parse reads the two totals and turns each inner array of the stats
 * list into a VKApiDialogStat. The Parcel constructor restores the same three values in the order
 * writeToParcel wrote them.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VKApiDialogStatsResponse : VKApiModel {
    var count: Int = 0
    var lastMessageId: Int = 0
    var items: ArrayList<VKApiDialogStat> = ArrayList()

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeInt(lastMessageId)
        // Each entry goes through writeList, and the Parcel constructor reads it back with
        // VKApiDialogStat's class loader.
        dest.writeList(items)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiDialogStatsResponse {
        count = source.optInt("count")
        lastMessageId = source.optInt("last_message_id")

        val stats = source.optJSONArray("stats")

        // Without a stats array the items list stays as it was, while count and lastMessageId are
        // still set.
        stats?.let { parseStats(it) }

        return this
    }

    @Throws(JSONException::class)
    private fun parseStats(stats: JSONArray) {
        val statsLength = stats.length()
        // Entries are appended, not replacing earlier ones. Any element that is not an array is
        // skipped, so items can end up shorter than the stats list.
        for (i in 0 until statsLength) {
            val stat = stats.optJSONArray(i)
            if (stat != null)
                items.add(VKApiDialogStat(stat))
        }
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        lastMessageId = parcel.readInt()
        items = parcel.readArrayList(VKApiDialogStat::class.java.classLoader) as ArrayList<VKApiDialogStat>
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiDialogStatsResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiDialogStatsResponse {
            return VKApiDialogStatsResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiDialogStatsResponse?> {
            return arrayOfNulls(size)
        }
    }


}
