/*
 * Parses a stories response into a count, a list of VKApiStoriesBlock values in array order, and
 * the profiles read from the same source object. writeToParcel emits count, items, profiles, and
 * the Parcel constructor must read them back in that order.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VKApiGetStoriesResponse : VKApiModel {

    var count: Int = 0
    var items: ArrayList<VKApiStoriesBlock> = ArrayList<VKApiStoriesBlock>()
    var profiles: VKApiProfiles? = null

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor()

    private fun parseStories(traces: JSONArray) {
        val length = traces.length()
        // Every index is passed on, giving one block per entry, and the blocks are appended to any
        // already in items.
        for (i in 0 until length) { items.add(VKApiStoriesBlock(traces.optJSONObject(i))) }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeList(items)
        dest.writeParcelable(profiles, flags)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiGetStoriesResponse {
        count = source.optInt("count")
        val traces = source.optJSONArray("items")
        traces?.let { parseStories(traces) }
        // Profiles are parsed from the whole response object, not from a nested key, and this
        // field is replaced on every parse.
        profiles = VKApiProfiles().parse(source)
        return this
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // The list comes back from readArrayList using VKApiStoriesBlock's class loader.
        items = parcel.readArrayList(VKApiStoriesBlock::class.java.classLoader) as ArrayList<VKApiStoriesBlock>
        profiles = parcel.readParcelable(VKApiProfiles::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiGetStoriesResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiGetStoriesResponse {
            return VKApiGetStoriesResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiGetStoriesResponse?> {
            return arrayOfNulls(size)
        }
    }


}
