/*
 * Turns a chat-members response into a total count, a list of member records and optional lists of
 * user and community profiles, and carries all four across Android parcels. parse fills every
 * field from a JSONObject. The Parcel constructor restores the same fields in the order
 * writeToParcel writes them, so the two must stay in step.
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

class VKApiConversationMembers() : VKApiModel() {
    /**
     * Total number of chat participants
     */
    var count: Int = 0

    /**
     * An array of objects describing the chat participants
     */
    var items: VKApiConversationMembersArray? = null

    /**
     * Detailed information on chat participants
     */
    var profiles: VKUsersArray? = null

    /**
     * Detailed information on communities among chat participants
     */
    var groups: VKApiCommunityArray? = null

    /**
     * Each of items, profiles and groups is assigned a newly created array, so none of them is
     * null after parse returns; only items is filled without first checking that its key exists.
     */
    override fun parse(from: JSONObject): VKApiConversationMembers {
        // The whole source object is kept in fields before single values are read from it.
        fields = from
        // optInt gives 0 when "count" is missing or not numeric.
        count = from.optInt("count")
        val items = VKApiConversationMembersArray()
        items.fill(from.optJSONArray("items"), VKList.ReflectParser(VKApiConversationMember::class.java))
        this.items = items
        val profiles = VKUsersArray()
        // Without the has check fill is skipped, so a response lacking "profiles" leaves an empty
        // array rather than null.
        if (from.has("profiles"))
            profiles.fill(from.optJSONArray("profiles"), VKList.ReflectParser(VKApiUserFull::class.java))
        this.profiles = profiles
        val groups = VKApiCommunityArray()
        if (from.has("groups"))
            groups.fill(from.optJSONArray("groups"), VKList.ReflectParser(VKApiCommunityFull::class.java))
        this.groups = groups
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is count, items, profiles, groups, which is the order the Parcel constructor
     * reads them back; changing one side alone breaks restoring.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
        dest.writeParcelable(profiles, flags)
        dest.writeParcelable(groups, flags)
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationMembers> {
        override fun createFromParcel(parcel: Parcel): VKApiConversationMembers {
            return VKApiConversationMembers(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationMembers?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Each nested array is read with its own class's loader, so the parcel can rebuild its
     * concrete type.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable(VKApiConversationMembersArray::class.java.classLoader)
        profiles = parcel.readParcelable(VKUsersArray::class.java.classLoader)
        groups = parcel.readParcelable(VKApiCommunityArray::class.java.classLoader)
    }
}
