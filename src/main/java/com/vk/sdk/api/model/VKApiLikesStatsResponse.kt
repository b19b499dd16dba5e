/*
 * Holds seven like counters, one per content kind, read from JSON keys of the same names or from a
 * Parcel. writeToParcel and the Parcel constructor list the fields in one fixed order, from links
 * to pages, so any new counter must be added at the same place in both.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class VKApiLikesStatsResponse : VKApiModel {

    var links: Int = 0
    var market: Int = 0
    var photos: Int = 0
    var posts: Int = 0
    var videos: Int = 0
    var articles: Int = 0
    var pages: Int = 0

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(links)
        dest.writeInt(market)
        dest.writeInt(photos)
        dest.writeInt(posts)
        dest.writeInt(videos)
        dest.writeInt(articles)
        dest.writeInt(pages)
    }

    override fun parse(source: JSONObject): VKApiLikesStatsResponse {
        // Each optInt gives 0 for an absent key, so a partial object like {"posts": 4} yields
        // posts 4 and the other six counters at 0.
        links = source.optInt("links")
        market = source.optInt("market")
        photos = source.optInt("photos")
        posts = source.optInt("posts")
        videos = source.optInt("videos")
        articles = source.optInt("articles")
        pages = source.optInt("pages")

        return this
    }

    constructor(parcel: Parcel) {
        // Fields are read in write order; swapping two of these lines would silently exchange
        // their counts.
        links = parcel.readInt()
        market = parcel.readInt()
        photos = parcel.readInt()
        posts = parcel.readInt()
        videos = parcel.readInt()
        articles = parcel.readInt()
        pages = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<VKApiLikesStatsResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiLikesStatsResponse {
            return VKApiLikesStatsResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiLikesStatsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
