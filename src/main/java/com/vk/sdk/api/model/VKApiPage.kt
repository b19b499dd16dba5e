/*
 * Describes a page with text fields, an update time, an optional user or group owner, and optional
 * tags. getId derives the identifier from whichever owner is set, parse fills the fields from
 * JSON, and the Parcel constructor restores them in writeToParcel's order.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class VKApiPage : VKApiModel, Identifiable {
    /**
     * The user takes priority over the group: with both set the user's id is returned, and with
     * neither the result is 0.
     */
    override fun getId(): Int {
        user?.let { it ->
            return it.id
        }

        group?.let { it ->
            return it.id
        }
        return 0
    }

    var type: String? = null
    var description: String? = null
    var updated_date: Int = 0
    var user: VKApiUserFull? = null
    var group: VKApiCommunityFull? = null
    var tags: ArrayList<VKApiSimpleTag>? = null

    @Throws(JSONException::class)
    override fun parse(from: JSONObject): VKApiModel {
        type = from.optString("type")
        description = from.optString("description")
        updated_date = from.optInt("updated_date")
        // When user or group is absent from the JSON, the previous value is kept rather than
        // cleared.
        from.optJSONObject("user")?.let { it ->
            user = VKApiUserFull().parse(it)

        }
        from.optJSONObject("group")?.let { it ->
            group = VKApiCommunityFull().parse(it)
        }
        from.optJSONArray("tags")?.let { it ->
            tags = ArrayList<VKApiSimpleTag>()
            for (i in 0 until it.length()) {
                tags!!.add(VKApiSimpleTag().parse(it.getJSONObject(i)) as VKApiSimpleTag)
            }
        }
        return this
    }

    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(description)
        parcel.writeInt(updated_date)
        parcel.writeParcelable(user, flags)
        parcel.writeParcelable(group, flags)
        // A null tags list is written as null, and readArrayList returns null for it, hence the
        // nullable cast in the Parcel constructor.
        parcel.writeList(tags)
    }

    constructor(parcel: Parcel) {
        type = parcel.readString()
        description = parcel.readString()
        updated_date = parcel.readInt()
        user = parcel.readParcelable(VKApiUserFull::class.java.classLoader)
        group = parcel.readParcelable(VKApiCommunityFull::class.java.classLoader)
        tags = parcel.readArrayList(VKApiSimpleTag::class.java.classLoader) as ArrayList<VKApiSimpleTag>?
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiPage> {
        override fun createFromParcel(parcel: Parcel): VKApiPage {
            return VKApiPage(parcel)
        }

        override fun newArray(size: Int): Array<VKApiPage?> {
            return arrayOfNulls(size)
        }
    }
}
