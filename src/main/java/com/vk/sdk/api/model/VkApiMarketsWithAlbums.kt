/*
 * Pairs a list of market items with a list of market albums, filled from a JSON response or
 * restored from a Parcel. parse fills only the parts whose keys are present, and the Parcel layout
 * stores markets before albums, which matches the read order in the Parcel constructor.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VkApiMarketsWithAlbums : VKApiModel {

    var markets: VKMarketArray? = null
    var albums: VKMarketAlbumArray? = null

    constructor()

    constructor(parcel: Parcel) {
        markets = parcel.readParcelable(VKMarketArray::class.java.classLoader)
        albums = parcel.readParcelable(VKMarketAlbumArray::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(markets, flags)
        dest.writeParcelable(albums, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(source: JSONObject): VkApiMarketsWithAlbums {
        // Inherited parsing runs first, then each list is replaced only when its key exists; a
        // missing key leaves the current value, which is null on a fresh object.
        super.parse(source)
        if (source.has("albums")) {
            val albumsTemp = VKMarketAlbumArray()
            albumsTemp.parse(source.optJSONObject("albums"))
            this.albums = albumsTemp
        }
        if (source.has("markets")) {
            val marketsTemp = VKMarketArray()
            marketsTemp.parse(source.optJSONObject("markets"))
            this.markets = marketsTemp
        }
        return this
    }

    companion object CREATOR : Parcelable.Creator<VkApiMarketsWithAlbums> {
        override fun createFromParcel(parcel: Parcel): VkApiMarketsWithAlbums {
            return VkApiMarketsWithAlbums(parcel)
        }

        override fun newArray(size: Int): Array<VkApiMarketsWithAlbums?> {
            return arrayOfNulls(size)
        }
    }
}
