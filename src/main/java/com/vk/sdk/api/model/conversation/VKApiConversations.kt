/*
 * Turns a conversation-list response into counts, a conversation array and user and community
 * profile arrays, and sends them through Android parcels. parse reads from either a bare payload
 * or one wrapped in "response". The Parcel constructor mirrors the field order of writeToParcel.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiCommunityArray
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiUserFull
import com.vk.sdk.api.model.VKList
import com.vk.sdk.api.model.VKUsersArray

import org.json.JSONObject

class VKApiConversations() : VKApiModel() {

    /**
     * Total number of conversations
     */
    var count: Int = 0

    /**
     * An array of objects describing the chats
     */
    var items : VKApiConversationArray? = null

    /**
     * Number of unread conversations
     */
    var unread_count : Int = 0

    /**
     * Detailed information on chat participants
     */
    var profiles: VKUsersArray? = null

    /**
     * Detailed information on communities
     */
    var groups : VKApiCommunityArray? = null

    /**
     * Returns this same instance after overwriting every field, so earlier values do not survive a
     * second parse.
     */
    override fun parse(source: JSONObject): VKApiConversations {
        // fields keeps the whole source, including any "response" wrapper, while values below come
        // from the unwrapped object.
        fields = source
        // For example, {"response":{"count":3}} and {"count":3} both set count to 3.
        val from = if (source.has("response")) source.optJSONObject("response") else source
        count = from.optInt("count")
        // optInt gives 0 when "unread_count" is missing.
        unread_count = from.optInt("unread_count")
        // Unlike the members parser, profiles and groups are filled without checking that their
        // keys exist.
        profiles = VKUsersArray()
        profiles?.fill(from.optJSONArray("profiles"), VKList.ReflectParser(VKApiUserFull::class.java))
        groups = VKApiCommunityArray()
        groups?.fill(from.optJSONArray("groups"), VKList.ReflectParser(VKApiCommunityFull::class.java))

        val jsonArray = from.optJSONArray("items")
        // The conversation array is built directly from the JSON array by its own constructor.
        val story = VKApiConversationArray(jsonArray)
        items = story
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is count, items, unread_count, profiles, groups, so unread_count sits between
     * two parcelables, and the constructor below must read it there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
        dest.writeInt(unread_count)
        dest.writeParcelable(profiles, flags)
        dest.writeParcelable(groups, flags)
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversations> {
        override fun createFromParcel(parcel: Parcel): VKApiConversations {
            return VKApiConversations(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversations?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable(VKApiConversationArray::class.java.classLoader)
        unread_count = parcel.readInt()
        profiles = parcel.readParcelable(VKUsersArray::class.java.classLoader)
        groups = parcel.readParcelable(VKApiCommunityArray::class.java.classLoader)
    }

}
