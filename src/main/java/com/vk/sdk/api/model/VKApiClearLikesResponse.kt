/*
 * Holds the count, len, type, err and offset of a clear-likes response, filled from JSON by parse
 * or restored from a Parcel in the field order that writeToParcel uses.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VKApiClearLikesResponse : VKApiModel {
    var count: Int = 0
    var len: Int = 0
    var type: String? = null
    var err: Int = 0
    var offset: Int = 0

    constructor()

    /**
     * Reads in the exact order writeToParcel writes: count, len, type, err, offset.
     */
    constructor(source: Parcel) {
        count = source.readInt()
        len = source.readInt()
        type = source.readString()
        err = source.readInt()
        offset = source.readInt()
    }

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeInt(len)
        dest.writeString(type)
        dest.writeInt(err)
        dest.writeInt(offset)
    }

    /**
     * Numeric keys fall back to 0 when missing, so a response without "err" reads the same as err
     * 0; returns this for chaining.
     */
    override fun parse(source: JSONObject): VKApiClearLikesResponse {
        count = source.optInt("count")
        len = source.optInt("len")
        type = source.optString("type")
        err = source.optInt("err")
        offset = source.optInt("offset")
        return this
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VKApiClearLikesResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiClearLikesResponse {
            return VKApiClearLikesResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiClearLikesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
