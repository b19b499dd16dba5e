package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.ParseUtils
import com.vk.sdk.api.model.VKApiMessage

import org.json.JSONObject

/**
 * Chat settings of a conversation, built from JSON by parse or restored from a Parcel. Both paths
 * pass values in this constructor's parameter order.
 */
class VKApiConversationChatSettings(
    /**
     * — number of members in a multi-dialog
     */
    val members_count: Int = 0,

    /**
     * — multi-dialog name
     */
    val title: String? = null,

    var pinned_message: VKApiMessage? = null,

    /**
     * — state of a multi-dialog: in (the current user is a member of a multi-dialog), kicked (the current user was kicked from the conversation), left (the current user left the conversation)
     */
    val state: String? = null,

    /**
     * — object contains information about the multi-dialog avatar of three sizes
     */
    val photo: VKApiConversationPhoto? = null,

    /**
     * — array of the IDs of multi-dialog chat members with activity
     */
    val active_ids: IntArray?,

    val is_group_channel: Boolean = false,

    /**
     * — access settings of the multi-dialog
     */
    val acl: VKApiConversationAcl? = null
) : Parcelable {
    /**
     * Fields are written in the exact order the Parcel constructor reads them. Reordering either
     * side shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(members_count)
        dest.writeString(title)
        dest.writeParcelable(pinned_message, flags)
        dest.writeString(state)
        dest.writeParcelable(photo, flags)
        // Pairs with createIntArray on the reading side, which also carries a null array across.
        dest.writeIntArray(active_ids)
        // Stored as a single byte, 1 for true and 0 for false. The reader treats only 1 as true.
        dest.writeByte((if (is_group_channel) 1 else 0).toByte())
        dest.writeParcelable(acl, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationChatSettings> {
        /**
         * Known values of state.
         */
        const val STATE_USER = "in"
        const val STATE_LEFT = "left"
        const val STATE_KISCKED = "kicked"
        @JvmStatic
        fun parse(`object`: JSONObject?): VKApiConversationChatSettings? {
            // Null input gives null, not an object with default values.
            if (`object` == null) return null
            return VKApiConversationChatSettings(
                `object`.optInt("members_count"),
                `object`.optString("title"),
                VKApiMessage().parse(`object`.optJSONObject("pinned_message")),
                `object`.optString("state"),
                VKApiConversationPhoto.parse(`object`.optJSONObject("photo")),
                ParseUtils.parseIntArray(`object`.optJSONArray("active_ids")),
                `object`.optBoolean("is_group_channel"),
                VKApiConversationAcl.parse(`object`.optJSONObject("acl"))
            )
        }

        override fun createFromParcel(parcel: Parcel): VKApiConversationChatSettings {
            return VKApiConversationChatSettings(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationChatSettings?> {
            return arrayOfNulls(size)
        }
    }


    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readParcelable(VKApiMessage::class.java.classLoader),
        parcel.readString(),
        parcel.readParcelable(VKApiConversationPhoto::class.java.classLoader),
        parcel.createIntArray(),
        parcel.readByte() == 1.toByte(),
        parcel.readParcelable(VKApiConversationAcl::class.java.classLoader)
    )

}
