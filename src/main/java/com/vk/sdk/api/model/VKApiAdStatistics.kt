/*
 * Models one ad-statistics entry, an event type plus a URL, built from JSON objects or arrays and
 * passed between Android components as a Parcelable. The parcel holds the type's enum ordinal,
 * with -1 for a null type, followed by the URL, and the Parcel constructor must read them in that
 * same order. Because ordinals are stored, reordering the enum constants changes how earlier
 * parcelled data reads back.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class VKApiAdStatistics(val type: VKApiAdStatisticsType?, val url: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt().let { if (it != -1) VKApiAdStatisticsType.values()[it] else null },
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(type?.ordinal ?: -1)
            writeString(url)
        }
    }

    override fun describeContents(): Int = 0

    enum class VKApiAdStatisticsType(val type: String) {
        LOAD("load"),
        IMPRESSION("impression"),
        CLICK_POST_OWNER("click_post_owner"),
        CLICK_POST_LINK("click_post_link");

        companion object {
            /**
             * Matches on the wire string, not the constant name; first throws
             * NoSuchElementException when nothing matches, including for a null argument, so parse
             * fails on an unknown type.
             */
            @JvmStatic
            fun byType(type: String?): VKApiAdStatisticsType = values().first { it.type == type }
        }
    }

    companion object CREATOR : Parcelable.Creator<VKApiAdStatistics> {
        @JvmStatic
        fun parse(jsonObject: JSONObject): VKApiAdStatistics =
            VKApiAdStatistics(
                VKApiAdStatisticsType.byType(jsonObject.optString("type")),
                jsonObject.optString("url")
            )

        override fun createFromParcel(parcel: Parcel): VKApiAdStatistics {
            return VKApiAdStatistics(parcel)
        }

        override fun newArray(size: Int): Array<VKApiAdStatistics?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(array: JSONArray?): List<VKApiAdStatistics> {
            val res = ArrayList<VKApiAdStatistics>()
            if (array != null) {
                val size = array.length()
                for (i in 0 until size) {
                    val jsonObject = array.getJSONObject(i)
                    res.add(parse(jsonObject))
                }
            }
            return res
        }
    }


}
