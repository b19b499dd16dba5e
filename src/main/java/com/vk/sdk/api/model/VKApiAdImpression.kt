/*
 * Holds one ad impression payload, turns it into a JSON event string through toString and passes
 * it between Android components as a Parcelable.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

data class VKApiAdImpression(val ad_data_impression: String?) : Parcelable {

    /**
     * Declared in the body, event_type is a constant that takes no part in the data class equals,
     * hashCode or copy.
     */
    val event_type = "impression"

    constructor(parcel: Parcel) : this(parcel.readString())

    override fun toString(): String {
        return JSONObject()
                .put("event_type", event_type)
                .put("ad_data_impression", ad_data_impression)
                .toString()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only ad_data_impression goes into the parcel, and the Parcel constructor reads back just
        // that one string.
        parcel.writeString(ad_data_impression)
    }

    companion object CREATOR : Parcelable.Creator<VKApiAdImpression> {
        override fun createFromParcel(parcel: Parcel) = VKApiAdImpression(parcel)

        override fun newArray(size: Int) = arrayOfNulls<VKApiAdImpression>(size)
    }
}
