/*
 * Carries one ad's fields and statistics, parsed from a JSON response and moved through a Parcel.
 * parse reads the title and ids from the top-level object and everything else from the first entry
 * of its "ads" array. writeToParcel and the Parcel constructor must handle the eight fields in the
 * same order, seven strings first and the statistics list last, or values land in the wrong
 * fields.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

data class VKApiAdInfo(
        val adsTitle: String?,
        val adsId1: String?,
        val adsId2: String?,
        val ageRestriction: String?,
        val adData: String?,
        val adDataImpression: String?,
        val trackCode: String?,
        val statistics: List<VKApiAdStatistics>
 ) : Parcelable
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adsTitle)
        parcel.writeString(adsId1)
        parcel.writeString(adsId2)
        parcel.writeString(ageRestriction)
        parcel.writeString(adData)
        parcel.writeString(adDataImpression)
        parcel.writeString(trackCode)
        // writeTypedList writes the list last, where createTypedArrayList with
        // VKApiAdStatistics.CREATOR reads it back in the constructor.
        parcel.writeTypedList(statistics)
    }

    override fun describeContents(): Int {
        return 0
    }

    // The non-null assertion holds for parcels from writeToParcel, because statistics is a
    // non-null list and so a real count is always written.
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(VKApiAdStatistics.CREATOR)!!) {
    }

    companion object CREATOR : Parcelable.Creator<VKApiAdInfo> {
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): VKApiAdInfo {
            // getJSONArray and getJSONObject throw JSONException when "ads" is missing or empty,
            // so such a response makes parse fail instead of yielding a blank object.
            val ad = jsonObject.getJSONArray("ads").getJSONObject(0)
            // Title and ids come from the top-level object, the rest from the first ad. optString
            // gives "" for missing keys, and trackCode comes from a "post" object in the ad.
            return VKApiAdInfo(
                    adsTitle = jsonObject.optString("ads_title"),
                    adsId1 = jsonObject.optString("ads_id1"),
                    adsId2 = jsonObject.optString("ads_id2"),
                    ageRestriction = ad.optString("age_restriction"),
                    adData = ad.optString("ad_data"),
                    adDataImpression = ad.optString("ad_data_impression"),
                    trackCode = ad.optJSONObject("post")?.optString("track_code") ?: "",
                    statistics = VKApiAdStatistics.CREATOR.parse(ad.optJSONArray("statistics"))
            )
        }

        override fun createFromParcel(parcel: Parcel): VKApiAdInfo {
            return VKApiAdInfo(parcel)
        }

        override fun newArray(size: Int): Array<VKApiAdInfo?> {
            return arrayOfNulls(size)
        }
    }
}
