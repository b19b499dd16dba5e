/*
 * Holds the single count field of a wall-clearing response, filled either from JSON through parse
 * or from a Parcel, and written back to a Parcel as one int.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class VKApiClearWallResponse : VKApiModel {

    var count: Int = 0

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() {}

    override fun parse(source: JSONObject): VKApiClearWallResponse {
        // optInt yields 0 when the key is absent or not numeric, so a bare object leaves count at
        // 0.
        count = source.optInt("count")
        return this
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiClearWallResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiClearWallResponse {
            return VKApiClearWallResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiClearWallResponse?> {
            return arrayOfNulls(size)
        }
    }


}
