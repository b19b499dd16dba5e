/*
 * Holds one viewer of a story: the viewer's user id, a nullable like flag and the full user
 * profile, built from an API JSON object or from a Parcel. The Parcel constructor reads the fields
 * in the order writeToParcel writes them (id, like flag, user), so the two must change together.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.util.readNullableBoolean
import com.vk.sdk.util.writeNullableBoolean
import org.json.JSONObject

class VKStoryViewer : VKApiModel, Identifiable {

    var user_id = 0
    var is_liked: Boolean? = null
    var user: VKApiUserFull? = null

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        user_id = parcel.readInt()
        is_liked = readNullableBoolean(parcel)
        user = parcel.readParcelable(VKApiUserFull::class.java.classLoader)
    }

    /**
     * The Identifiable id is the viewer's user_id, which stays 0 until it is parsed or read.
     */
    override fun getId(): Int = user_id

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(user_id)
        writeNullableBoolean(dest, is_liked)
        dest.writeParcelable(user, flags)
    }

    override fun parse(from: JSONObject): VKStoryViewer {
        // getInt and getBoolean throw JSONException when the key is missing or not convertible, so
        // both keys are required; "user" is read with optJSONObject instead.
        user_id = from.getInt("user_id")
        is_liked = from.getBoolean("is_liked")
        user = VKApiUserFull(from.optJSONObject("user"))
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKStoryViewer> = object : Parcelable.Creator<VKStoryViewer> {
            override fun createFromParcel(source: Parcel): VKStoryViewer {
                return VKStoryViewer(source)
            }

            override fun newArray(size: Int): Array<VKStoryViewer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
