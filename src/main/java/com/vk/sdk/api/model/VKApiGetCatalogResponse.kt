/*
 * Builds a catalog response from JSON: object entries of the items array become VKApiCatalog
 * values, the total is copied onto the array, and profiles are read from the same source object.
 * Parcel order is count, items, profiles, and the Parcel constructor matches it.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VKApiGetCatalogResponse : VKApiModel {

    var count: Int = 0
    var items: VKCatalogArray = VKCatalogArray()
    var profiles: VKApiProfiles? = null

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor()

    private fun parseCatalog(catalog: JSONArray) {
        val length = catalog.length()
        for (i in 0 until length) {
            val current = catalog.optJSONObject(i)
            // Non-object entries are skipped, so a three-element array holding one string adds two
            // catalogs.
            if (current != null) {
                items.add(VKApiCatalog(current))
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeList(items)
        dest.writeParcelable(profiles, flags)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiGetCatalogResponse {
        count = source.optInt("count")
        val catalog = source.optJSONArray("items")
        catalog?.let { parseCatalog(it) }
        // This runs after the items are added, so the array carries the server total even when it
        // holds fewer entries.
        items.count = count
        profiles = VKApiProfiles().parse(source)
        return this
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // This fills the items instance created by the field initializer instead of replacing it.
        parcel.readList(items, VKCatalogArray::class.java.classLoader)
        profiles = parcel.readParcelable(VKApiProfiles::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiGetCatalogResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiGetCatalogResponse {
            return VKApiGetCatalogResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiGetCatalogResponse?> {
            return arrayOfNulls(size)
        }
    }


}
