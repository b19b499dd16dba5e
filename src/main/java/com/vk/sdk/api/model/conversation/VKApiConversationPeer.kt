/*
 * Holds a conversation peer as a numeric id, a type string and a local id, read from JSON or
 * passed through a parcel. Both writeToParcel and the Parcel constructor use the order peer_id,
 * type, local_id.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class VKApiConversationPeer(
    /**
     * — destination ID
     */
    val peer_id: Int = 0,

    /**
     * — peer type
     */
    val type: String?,

    /**
     * — local destination ID
     */
    val local_id: Int = 0
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(peer_id)
        dest.writeString(type)
        dest.writeInt(local_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationPeer> {
        /**
         * Known values for type; parse stores whatever string the server sends without checking it
         * against these.
         */
        const val TYPE_USER = "user"
        const val TYPE_GROUP = "group"
        const val TYPE_CHAT = "chat"
        const val TYPE_EMAIL = "email"

        override fun createFromParcel(parcel: Parcel): VKApiConversationPeer {
            return VKApiConversationPeer(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationPeer?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun parse(from: JSONObject): VKApiConversationPeer {
            return VKApiConversationPeer(
                from.optInt("id"),
                from.optString("type"),
                from.optInt("local_id"))
        }
    }


    /**
     * Reads in the same order writeToParcel writes, so a reordering on one side shifts every
     * field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt()
    )

}
