/*
 * Describes a catalog entry with titles, icons, banners, author, genre and flag fields, filled
 * either from a JSON object by parse or from a Parcel. The Parcel constructor and writeToParcel
 * walk the same fields in the same order, so any new field must be added at the matching position
 * in both. getId exposes the JSON "id" stored in _id.
 */
package com.vk.sdk.api.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VKApiCatalog() : VKApiModel(), Identifiable {
    var description: String? = null
    /**
     * The underscored names hold the JSON "id" and "type" keys, and _id is what getId returns.
     */
    var _id: Int = 0
    var _type: String? = null
    var title: String? = null
    var icon_139: String? = null
    var icon_150: String? = null
    var icon_278: String? = null
    var icon_75: String? = null
    var author_group: Int = 0
    var author_url: String? = null
    var banner_1120: String? = null
    var banner_560: String? = null
    var icon_16: String? = null
    var push_enabled: Int = 0
    var screen_orientation: Int = 0
    /**
     * Filled by ParseUtils.parseIntArray from the "friends" JSON array and parcelled as an int
     * array.
     */
    var friends: IntArray? = null
    var genre: String? = null
    var genre_id: Int = 0
    var is_in_catalog: Int = 0
    var installed: Int = 0
    var leaderboard_type: Int = 0
    var members_count: Int = 0
    var platform_id: String? = null
    var published_date: Int = 0
    var screen_name: String? = null
    var section: String? = null
    var hide_tabbar: Int = 0

    /**
     * Delegates to parse, so a catalog built from JSON gets the same field mapping as one
     * refreshed later by calling parse again.
     */
    constructor(response: JSONObject) : this() {
        parse(response)
    }

    /**
     * Reads must mirror writeToParcel one for one; a single shifted read makes every later field
     * take the wrong value or type.
     */
    constructor(source: Parcel) : this() {
        _id = source.readInt()
        _type = source.readString()
        title = source.readString()
        icon_139 = source.readString()
        icon_150 = source.readString()
        icon_278 = source.readString()
        icon_75 = source.readString()
        author_group = source.readInt()
        author_url = source.readString()
        banner_1120 = source.readString()
        banner_560 = source.readString()
        icon_16 = source.readString()
        push_enabled = source.readInt()
        screen_orientation = source.readInt()
        // createIntArray pairs with writeIntArray and gives back null when null was written.
        friends = source.createIntArray()
        genre = source.readString()
        genre_id = source.readInt()
        is_in_catalog = source.readInt()
        installed = source.readInt()
        leaderboard_type = source.readInt()
        members_count = source.readInt()
        platform_id = source.readString()
        published_date = source.readInt()
        screen_name = source.readString()
        section = source.readString()
        hide_tabbar = source.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(_id)
        dest.writeString(_type)
        dest.writeString(title)
        dest.writeString(icon_139)
        dest.writeString(icon_150)
        dest.writeString(icon_278)
        dest.writeString(icon_75)
        dest.writeInt(author_group)
        dest.writeString(author_url)
        dest.writeString(banner_1120)
        dest.writeString(banner_560)
        dest.writeString(icon_16)
        dest.writeInt(push_enabled)
        dest.writeInt(screen_orientation)
        dest.writeIntArray(friends)
        dest.writeString(genre)
        dest.writeInt(genre_id)
        dest.writeInt(is_in_catalog)
        dest.writeInt(installed)
        dest.writeInt(leaderboard_type)
        dest.writeInt(members_count)
        dest.writeString(platform_id)
        dest.writeInt(published_date)
        dest.writeString(screen_name)
        dest.writeString(section)
        dest.writeInt(hide_tabbar)
    }

    /**
     * Overwrites every parsed field and returns this for chaining. optInt yields 0 for a missing
     * or non-numeric key, so 0 cannot be told apart from absence, and optString never returns
     * null, so string fields set here are non-null even for missing keys.
     */
    override fun parse(from: JSONObject): VKApiCatalog {
        _id = from.optInt("id")
        _type = from.optString("type")
        title = from.optString("title")
        icon_139 = from.optString("icon_139")
        icon_150 = from.optString("icon_150")
        icon_278 = from.optString("icon_278")
        icon_75 = from.optString("icon_75")
        author_group = from.optInt("author_group")
        author_url = from.optString("author_url")
        banner_1120 = from.optString("banner_1120")
        banner_560 = from.optString("banner_560")
        icon_16 = from.optString("icon_16")
        push_enabled = from.optInt("push_enabled")
        screen_orientation = from.optInt("screen_orientation")
        friends = ParseUtils.parseIntArray(from.optJSONArray("friends"))
        genre = from.optString("genre")
        genre_id = from.optInt("genre_id")
        is_in_catalog = from.optInt("is_in_catalog")
        installed = from.optInt("installed")
        leaderboard_type = from.optInt("leaderboard_type")
        members_count = from.optInt("members_count")
        platform_id = from.optString("platform_id")
        published_date = from.optInt("published_date")
        screen_name = from.optString("screen_name")
        section = from.optString("section")
        hide_tabbar = from.optInt("hide_tabbar")
        return this
    }

    override fun describeContents(): Int = 0

    /**
     * Satisfies Identifiable with the parsed or unparcelled _id, which is 0 when the JSON had no
     * usable id.
     */
    override fun getId(): Int = _id

    companion object {
        @JvmField var CREATOR: Parcelable.Creator<VKApiCatalog> = object : Parcelable.Creator<VKApiCatalog> {
            override fun createFromParcel(source: Parcel): VKApiCatalog = VKApiCatalog(source)
            override fun newArray(size: Int): Array<VKApiCatalog?> = arrayOfNulls(size)
        }
    }
}
